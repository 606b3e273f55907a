/*
 * Sends a device UID, Wi-Fi SSID and password over multicast, putting each payload character in
 * the destination group address rather than in the packet data. lanchApp fills a SendThread and
 * starts it. The thread lays the fields out in a char buffer and repeats one framed broadcast
 * (preamble, data, end markers) until stopApp clears the volatile g_running flag.
 */
package com.sylato.netconfig;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

@TargetApi(9)
public class UbiaNetConfig {
	final static int HELLO_PORT = 12345;
	final static String PREAMBLE0 = "225.0.255.255";
	final static String PREAMBLE1 = "225.1.255.255";
	final static String PREAMBLE2 = "225.2.255.255";
	final static String PREAMBLE3 = "225.3.255.255";
	final static String ENDAMBLE = "225.2.238.238";
	private static final int RECEIVE_PORT = 5150;
	/**
	 * Volatile so the sender thread sees the write from stopApp; it is checked only between whole
	 * broadcasts, so a round already in progress runs to its end.
	 */
	volatile boolean g_running = false;
	SendThread th = null;

	
	@SuppressLint("NewApi")
	public void lanchApp(String uid,String ssid,String pwd) {
		
		g_running = true;
		th = new SendThread();
		if (uid.isEmpty() || ssid.isEmpty() || pwd.isEmpty())
		{
			th.ssid = "adhoc_b11";
			th.pwd = "#mobile$ip&78^(~l>)";
			th.uid = "D6EO6GEFXBB7XRTDKJ6A";	
		}

		th.uid = uid;
		th.pwd = pwd;
		th.ssid = ssid;

		th.start();
	}

	public void stopApp() {
		g_running = false;
		if (th != null)
			th = null;
	}


	private class SendThread extends Thread {
		String uid;
		String ssid;
		String pwd;
		public MulticastSocket dgSocket = null;
		/**
		 * Holds the laid-out payload; uid, ssid and pwd together must fit in 128 chars, and longer
		 * input throws ArrayIndexOutOfBoundsException, which ends the thread.
		 */
		char[] buf = new char[128];

		@Override
		public void run() {
			char[] uidarry = uid.toCharArray();
			char[] ssidarry = ssid.toCharArray();
			char[] pwdarry = pwd.toCharArray();	
			try {
				dgSocket = new MulticastSocket();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			// payload: uid at 0..19, ssid length at 20, ssid, pwd length, pwd
			int realbytes = 21 + ssid.length() + 1 + pwd.length();
			// Example: ssid "home" and pwd "abc" give realbytes 21+4+1+3 = 29, with length 4
			// stored at index 20 and length 3 at index 25; uid slots past the uid's own length
			// stay 0.
			for (int i=0;i<uid.length();i++)
				buf[i] = uidarry[i];
			buf[20] = (char)ssid.length();
			
			for (int i=0;i<ssid.length();i++)
				buf[21+i] = ssidarry[i];
			buf[21+ssid.length()] = (char)pwd.length();
			
			for (int i=0;i<pwd.length();i++)
				buf[21+ssid.length()+1+i] = pwdarry[i];


			while (g_running) {
				
				try {
				  BroadcastIP(realbytes,buf);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			dgSocket.close();
			Log.i("send", "send message is ok.");
		}
		/**
		 * Every packet carries the same 4 zero bytes and the address holds the data: four preamble
		 * packets, then one packet per payload char sent to 224.realbytes.i.char, so each address
		 * gives the total length, the index and the value, then four end packets, all 50 ms apart.
		 */
		private void BroadcastIP(int realbytes,char[] payload) throws Exception {
			byte[] b = new byte[4];
			DatagramPacket dgPacket;
			
           Log.i("send", ".............................................................start");  
			for (int i=0;i<4;i++)
			{		
			  dgPacket = new DatagramPacket(b,b.length,InetAddress.getByName(PREAMBLE0), HELLO_PORT);
			  dgSocket.send(dgPacket);
			  Log.i("send", "ip:" + PREAMBLE0);
			  Thread.sleep(50);
			}		
			for (int i=0;i<realbytes;i++)
			{
				String data_addr = String.format("224.%d.%d.%d", realbytes,i,(int)payload[i]);			
				dgPacket = new DatagramPacket(b,b.length,InetAddress.getByName(data_addr),HELLO_PORT);
				dgSocket.send(dgPacket);
				Thread.sleep(50);
			}
			for(int i=0;i<4;i++)
			{
			   dgPacket = new DatagramPacket(b,b.length,InetAddress.getByName(ENDAMBLE),HELLO_PORT);
			   dgSocket.send(dgPacket);
			   Log.i("send", "ip:" + ENDAMBLE);
		       Thread.sleep(50);
			}
            Log.i("send", ".................................................................end");
		}
		/**
		 * Sends a sync packet to 224.125.syn.length on RECEIVE_PORT and repeats it before every
		 * fourth character, then sends each character i to 224.syn.i.char, 30 ms apart.
		 */
		private void BroadcastIP(String secret, int syn) throws Exception {
			byte[] b = new byte[4];

			String synip = String.format("224.125.%d.%d", syn,
					secret.length());
			DatagramPacket dgPacket = new DatagramPacket(b, b.length,
					InetAddress.getByName(synip), RECEIVE_PORT);
			dgSocket.send(dgPacket);
			
			for (int i = 0; i < secret.length(); i++) {
				// resend the sync packet every 4 characters
				if (i % 4 == 0) {
					dgSocket.send(dgPacket);
				}
				String ip = String.format("224.%d.%d.%d", syn, i,
						(int) secret.toCharArray()[i]);
				DatagramPacket dataPacket = new DatagramPacket(b, b.length,
						InetAddress.getByName(ip), RECEIVE_PORT);
				dgSocket.send(dataPacket);
				Thread.sleep(30);

			}
		}
	}

}
