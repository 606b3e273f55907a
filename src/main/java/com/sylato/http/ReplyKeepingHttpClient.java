/*
 * Holds every response handler passed to sendRequest in a static set, so it stays strongly
 * reachable, and gives the library a forwarding wrapper instead. The wrapper passes each call
 * straight to the original. Only sendFinishMessage adds work: it posts the handler's removal to
 * the thread that sent the request. Because a Handler runs its queue in order, the removal runs
 * after whatever that thread already had queued when the finish arrived.
 */
package com.sylato.http;

import android.content.Context;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * The app's AsyncHttpClient. loopj 1.4.4 reaches a response handler only through a weak reference
 * while its replies wait for the caller's thread, so a garbage collection in that gap drops them:
 * neither onSuccess nor onFailure is called (the library's issue 453, fixed in 1.4.5, whose
 * callbacks the screens do not have). This client keeps each handler until a task posted after its
 * last reply has run on that thread.
 */
public class ReplyKeepingHttpClient extends AsyncHttpClient {
	/**
	 * Shared by all requests and synchronized because adds and removals can come from different
	 * threads. Being a set, it holds a handler sent twice only once, and that handler leaves at
	 * the first finish.
	 */
	private static final Set<ResponseHandlerInterface> waiting = Collections
			.synchronizedSet(new HashSet<ResponseHandlerInterface>());

	@Override
	protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
			String contentType, final ResponseHandlerInterface responseHandler, Context context) {
		// Bound to the calling thread's Looper, so sendRequest must be called on a thread that has
		// one; the Handler constructor throws otherwise.
		final Handler caller = new Handler();
		// Added before the request starts, so the handler is held for the whole request.
		waiting.add(responseHandler);
		ResponseHandlerInterface releasing = new ResponseHandlerInterface() {
			public void sendResponseMessage(HttpResponse response) throws IOException {
				responseHandler.sendResponseMessage(response);
			}

			public void sendStartMessage() {
				responseHandler.sendStartMessage();
			}

			public void sendFinishMessage() {
				responseHandler.sendFinishMessage();
				// Posted only after forwarding, so the removal queues behind the finish reply
				// rather than ahead of it.
				caller.post(new Runnable() {
					public void run() {
						waiting.remove(responseHandler);
					}
				});
			}

			public void sendProgressMessage(int bytesWritten, int bytesTotal) {
				responseHandler.sendProgressMessage(bytesWritten, bytesTotal);
			}

			public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
				responseHandler.sendSuccessMessage(statusCode, headers, responseBody);
			}

			public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				responseHandler.sendFailureMessage(statusCode, headers, responseBody, error);
			}

			public void sendRetryMessage() {
				responseHandler.sendRetryMessage();
			}

			public URI getRequestURI() {
				return responseHandler.getRequestURI();
			}

			public Header[] getRequestHeaders() {
				return responseHandler.getRequestHeaders();
			}

			public void setRequestURI(URI requestURI) {
				responseHandler.setRequestURI(requestURI);
			}

			public void setRequestHeaders(Header[] requestHeaders) {
				responseHandler.setRequestHeaders(requestHeaders);
			}

			public void setUseSynchronousMode(boolean useSynchronousMode) {
				responseHandler.setUseSynchronousMode(useSynchronousMode);
			}
		};
		return super.sendRequest(client, httpContext, uriRequest, contentType, releasing, context);
	}
}
