/*
 * Drives a left-pane navigation menu. onCreateView inflates the pane, shows the user's name and an
 * avatar read from external storage, and gives each frame a click listener that calls
 * switchToFragment with a menu id. switchToFragment turns that id into a content fragment plus the
 * static tag, or sends a logged-out user to the login screen. It then hands the pair to
 * MainActivity.switchContent, but only when the host is a MainActivity. The avatar file name in
 * userIcon is set during onCreateView and reused by onActivityResult and the handler that falls
 * back to the default icon.
 */
package com.sylato.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sylato.AddDeviceActivity;
import com.sylato.EventDeviceFragment;
import com.sylato.LoginActivity;
import com.sylato.MainActivity;
import com.sylato.P4PLive.R;
import com.sylato.VideoFragment;
import com.sylato.manager.UserManager;
import com.sylato.util.ActivityHelper;
import com.sylato.util.ShowDialogCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends SherlockFragment {
	private ActivityHelper mHelper;

	private MenuAdapter menuAdapter;
	/**
	 * Starts as MENU_MY_CAMERA (0). initMenus changes it by login state, switchToLastFragment
	 * reopens it, and MenuAdapter highlights the row whose id matches it.
	 */
	private int mSelectedMenuId = 0;
	private List<Menu> menus = new ArrayList<MenuFragment.Menu>();
	/**
	 * Static, so the last tag is shared by every instance. Cases set it before their login check,
	 * so an early return still leaves the new value in place.
	 */
	public static String tag = null;

	private PublicCameraFragment mPublicCameraFragment;
	private MyCameraFragment mainCameraFragment;
	
	/**
	 * The ids are not contiguous (MENU_EVENT is 7). They are only compared as switch labels and
	 * Menu ids, so each value just has to be distinct.
	 */
	private static final int MENU_MY_CAMERA = 0;
	private static final int MENU_PUBLIC_CAMERA = 1;
	private static final int MENU_EVENT = 7;
	private static final int MENU_PHOTO = 3;
	private static final int MENU_VIDEO = 4;
	private static final int MENU_BUY = 5;
	private static final int MENU_MORE = 6;
	private static final int MENU_USER = 8;
	private static final int MENU_CLOUD_PHOTO = 9;
	private static final int MENU_CLOUD_VIDEO = 10;
	
	private View myStoriesFrame;
	private View featuredFrame;
	private View timelineFrame;
	private View notificationsFrame;
	private View settingsFrame;
	private View signoutFrame;
	private View cloud_video_frame;
	private View cloud_photo_frame;
	

	/**
	 * Base name of the avatar file: the part of the username before '@'. It stays null when the
	 * user is logged out or the name has no '@'.
	 */
	String userIcon = null;
	int isby = 0;
	private ImageView avatarImageView;

	
	private void resetItemBackground(View v) {
		setItemBackground(v, R.drawable.bg_left_pane_item);
	}

	private void setSelectedItemBackground(View v) {
		setItemBackground(v, R.drawable.bg_left_pane_item_selected);
	}

	/**
	 * Setting a background resource can apply the drawable's own padding, so the four padding
	 * values are saved first and restored afterwards to keep the item layout stable.
	 */
	private void setItemBackground(View v, int drawableId) {
		if (v != null) {
			int left = v.getPaddingLeft();
			int right = v.getPaddingRight();
			int top = v.getPaddingTop();
			int bottom = v.getPaddingBottom();
			v.setBackgroundResource(drawableId);
			v.setPadding(left, top, right, bottom);
		}
	}

	/**
	 * Clears all eight tracked frames; frames not found in the layout are null and are skipped
	 * inside setItemBackground.
	 */
	protected void resetMenuBackgrounds() {
		resetItemBackground(featuredFrame);
		resetItemBackground(timelineFrame);
		resetItemBackground(myStoriesFrame);
		resetItemBackground(notificationsFrame);
		resetItemBackground(settingsFrame);
		resetItemBackground(signoutFrame);
		resetItemBackground(cloud_video_frame);
		resetItemBackground(cloud_photo_frame);
	}

	/**
	 * The stream is closed by try-with-resources. An IOException, such as a missing file, returns
	 * null, and decodeStream also returns null when the bytes are not a decodable image.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		try (FileInputStream fis = new FileInputStream(url)) {
			return BitmapFactory.decodeStream(fis); // /把流转化为Bitmap图片

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("IOTCamera", "MenuFragment onCreateView>>>>>>>>>>>>>>>>>>>>>>");
		View fragment = inflater.inflate(R.layout.fragment_left_pane, container, false);
		avatarImageView = (ImageView) fragment.findViewById(R.id.avatar);

		// The helper is created once and kept, so it survives later view recreations of the same
		// fragment instance.
		if (mHelper == null) {
			mHelper = new ActivityHelper(getActivity());
		}

			TextView usernameview = (TextView) fragment.findViewById(R.id.user_name);
			
			if (!UserManager.getInstance().getUser().isLogin()) {
				usernameview.setText(R.string.public_user);
			} else {
				String username = UserManager.getInstance().getUser().getUserName();
				
				// A username with '@' at index 4 gives its first four characters as both the label
				// and userIcon. Without '@', the label keeps its layout text and userIcon stays
				// null, so no avatar is loaded below.
				if (username.length() != 0) {
					int at = username.indexOf('@');
					if (at != -1) {
						userIcon = username.substring(0, at);
						
						usernameview.setText(username.substring(0, at));
					}
				}
			}
			
			if(userIcon != null)
			{
				
				// The avatar path is the external storage root, then "/", then userIcon, then
				// ".jpg".
				File avatorFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+userIcon+".jpg");
				if(avatorFile.exists())
				{
					avatarImageView.setImageBitmap(getLoacalBitmap("" + avatorFile.getAbsoluteFile()));
				}
			}
		Button add_story = (Button) fragment.findViewById(R.id.add_story);
		add_story.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
				// Request code 1 is shared with the settings screen; onActivityResult handles both
				// results.
				startActivityForResult(intent, 1);
			}
		});

		myStoriesFrame = fragment.findViewById(R.id.my_stories_frame);
		// The my-cameras frame starts highlighted, matching the initial mSelectedMenuId of 0,
		// whatever the login state.
		setSelectedItemBackground(myStoriesFrame);
		myStoriesFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The highlight moves even when switchToFragment returns early to show the login
				// prompt.
				switchToFragment(MENU_MY_CAMERA);
				resetMenuBackgrounds();
				setSelectedItemBackground(myStoriesFrame);
			}
		});

		featuredFrame = fragment.findViewById(R.id.featured_frame);
		featuredFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToFragment(MENU_PUBLIC_CAMERA);
				resetMenuBackgrounds();
				setSelectedItemBackground(featuredFrame);
			}
		});

		notificationsFrame = fragment.findViewById(R.id.notifications_frame);
		notificationsFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToFragment(MENU_EVENT);
				resetMenuBackgrounds();
				setSelectedItemBackground(notificationsFrame);
			}
		});

		fragment.findViewById(R.id.followers_frame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		settingsFrame = fragment.findViewById(R.id.settings_frame);
		settingsFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToFragment(MENU_USER);
				resetMenuBackgrounds();
				setSelectedItemBackground(settingsFrame);
			}
		});

		timelineFrame = fragment.findViewById(R.id.timeline_frame);
		timelineFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToFragment(MENU_PHOTO);
				resetMenuBackgrounds();
				setSelectedItemBackground(timelineFrame);
			}
		});

		signoutFrame = fragment.findViewById(R.id.signout_frame);
		signoutFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// MENU_MORE switches to a blank Fragment tagged "doLogout" rather than logging out
				// here.
				switchToFragment(MENU_MORE);
				resetMenuBackgrounds();
				setSelectedItemBackground(signoutFrame);
			}
		});
		
		cloud_video_frame = fragment.findViewById(R.id.cloud_video_frame);
		cloud_video_frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToFragment(MENU_CLOUD_VIDEO);
				resetMenuBackgrounds();
				setSelectedItemBackground(cloud_video_frame);
			}
		});
		
		cloud_photo_frame = fragment.findViewById(R.id.cloud_photo_frame);
		cloud_photo_frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToFragment(MENU_CLOUD_PHOTO);
				resetMenuBackgrounds();
				setSelectedItemBackground(cloud_photo_frame);
			}
		});
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Appends to the shared list, so each call adds another full set of entries. The MENU_MORE
	 * (quit) entry is added only for a logged-in user, giving seven or eight rows.
	 */
	private void initMenus() {
		if (UserManager.getInstance().getUser().isLogin()) {
			mSelectedMenuId = MENU_MY_CAMERA;
		} else {
			mSelectedMenuId = MENU_PUBLIC_CAMERA;
		}

		menus.add(new Menu(MENU_MY_CAMERA, getString(R.string.menu_my_camera),
				R.drawable.ic_mylauncher));
		menus.add(new Menu(MENU_PUBLIC_CAMERA, getString(R.string.menu_public_camera),
				R.drawable.ic_mylauncher));

		menus.add(new Menu(MENU_EVENT, getString(R.string.menu_event),
				R.drawable.ic_mylauncher));
		menus.add(new Menu(MENU_PHOTO, getString(R.string.menu_photo),
				R.drawable.ic_mylauncher));
		menus.add(new Menu(MENU_CLOUD_PHOTO, getString(R.string.menu_cloud_photo),
				R.drawable.ic_mylauncher));
		menus.add(new Menu(MENU_CLOUD_VIDEO, getString(R.string.menu_cloud_video),
				R.drawable.ic_mylauncher));
		menus.add(new Menu(MENU_USER, getString(R.string.menu_user),
				R.drawable.ic_mylauncher));
		if (UserManager.getInstance().getUser().isLogin()) {
			menus.add(new Menu(MENU_MORE, getString(R.string.menu_quit),
				R.drawable.ic_mylauncher));
		} 
	}

	/**
	 * Every case except MENU_USER sets newContent or returns early. MENU_USER opens an activity
	 * and MENU_VIDEO leaves tag unchanged. Only a non-null newContent reaches switchFragment at
	 * the end.
	 */
	private void switchToFragment(int menuId) {
		Fragment newContent = null;

		switch (menuId) {
		case MENU_PUBLIC_CAMERA:// 公网设备
			tag = "public";
			newContent = PublicCameraFragment.getInstance();

			break;

		case MENU_EVENT:// 事件
			tag = "event";
			// A logged-out user gets the login prompt and no switch; tag has already become
			// "event".
			if (!UserManager.getInstance().getUser().isLogin()) {
				showGoToLoginDialog();
				return;
			}
			newContent = EventDeviceFragment.getInstance();

			break;
		case MENU_MY_CAMERA:// 我的设备
			// A logged-out user here has the public list's loaded flag cleared when that fragment
			// exists. The activity is then finished and login is started. finish only schedules
			// the close, so getActivity still provides the context for the login intent.
			if (!UserManager.getInstance().getUser().isLogin()) {
				if(PublicCameraFragment.publicCameraFragment!=null){
					PublicCameraFragment.mDeviceListLoaded=false;
				}
				getActivity().finish();
				showGoToLoginDialog();
				return;
			}
			tag = "private";
			newContent = MyCameraFragment.getInstance();
			break;

		case MENU_PHOTO:// 照片

			tag = "photo";
			newContent = new PhotoManageFragment();

			break;

		 case MENU_VIDEO:// 视频
			 newContent = new VideoFragment();
		 break;
		case MENU_CLOUD_PHOTO:// 云照片
			tag = "cloudphoto";
			
			// Cloud photos reuse the event fragment's shared instance; the two cases differ only
			// by the tag passed to the host.
			newContent = EventDeviceFragment.getInstance();
			
		break;
		
		case MENU_CLOUD_VIDEO:// 云视频
			tag = "cloudvideo";
			
			newContent = new VideoFragment();
			
		break;
		
		case MENU_MORE:// 更多
			 newContent = new Fragment();
			 tag="doLogout";
		 break;
		case MENU_USER:// 设置
			tag = "setting";

			if (!UserManager.getInstance().getUser().isLogin()) {
				showGoToLoginDialog();
				return;
			}
			// Settings open as a separate activity, so newContent stays null and the content pane
			// is not switched.
			Intent intent = new Intent(getActivity(),SettingsFragmentActivity.class);
			startActivityForResult(intent, 1);	
			break;
		default:
			break;
		}

		if (newContent != null) {
			switchFragment(newContent, tag);
		}
	}
	
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("menu", "requestCode:"+requestCode+",resultCode:"+resultCode);
		// Both AddDeviceActivity and SettingsFragmentActivity are started with request code 1, so
		// returning from either reloads the avatar. If the file is absent, a message resets the
		// avatar to the default icon.
		if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
			File avatorFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+userIcon+".jpg");
			if(avatorFile.exists())
			{
				avatarImageView.setImageBitmap(getLoacalBitmap("" + avatorFile.getAbsoluteFile()));
			}else{
				handler.sendEmptyMessage(1);
			}
		} else if (requestCode == 1 && resultCode == Activity.RESULT_OK && MyCameraFragment.myCameraFragment != null) {
			// A camera added here joins my cameras at once, as one added from the list does.
			MyCameraFragment.myCameraFragment.onActivityResult(0, resultCode, data);
		}
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
	 * Message 1 resets the avatar to the default user icon.
	 */
	private Handler handler = new Handler(){
		 @Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				avatarImageView.setImageResource(R.drawable.ic_user);
			}
		}
		
	};
	

	/**
	 * Reopens whichever menu mSelectedMenuId holds, with the same login checks as a click.
	 */
	public void switchToLastFragment() {
		switchToFragment(mSelectedMenuId);
	}
	

	/**
	 * Shows the message and starts the login screen without finishing the current activity, unlike
	 * the my-cameras path.
	 */
	private void showGoToLoginDialog() {
		mHelper.showMessage(R.string.must_login);
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns without effect when the fragment is detached or the host is not MainActivity, so the
	 * tag and fragment are dropped.
	 */
	private void switchFragment(Fragment fragment, String tag) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof MainActivity) {
			MainActivity fca = (MainActivity) getActivity();
			fca.switchContent(fragment, tag);
		}
	}

	/**
	 * Only a confirmed dialog logs out. It then clears the stored user, finishes the host and
	 * opens the login screen; a declined dialog changes nothing.
	 */
	private void doLogout() {
		mHelper.showDialog(getString(R.string.prompt),
				getString(R.string.sure_to_logout),
				new ShowDialogCallback() {
					@Override
					public void callback(boolean state) {
						if (state) {
							
							UserManager.getInstance().getUser().logout();
							UserManager.getInstance().setUser(null);
							getActivity().finish();
							Intent intent = new Intent(getActivity(),
									LoginActivity.class);
							startActivity(intent);
						}
					}
				});	
	}

	/**
	 * One menu row: its id is compared with mSelectedMenuId, and toString returns the name so the
	 * row displays as text.
	 */
	private class Menu {
		public Menu(int id, String name, int imgId) {
			this.id = id;
			this.name = name;
			this.imgId = imgId;
		}

		public int id;
		public String name;
		public int imgId;

		public String toString() {
			return name;
		};
	}

	/**
	 * Holds the list reference it is given, so later changes to that list show on the next redraw.
	 * Item ids are simply positions.
	 */
	private class MenuAdapter extends BaseAdapter {
		private List<Menu> menus;

		public MenuAdapter(List<Menu> menus) {
			this.menus = menus;
		}

		@Override
		public int getCount() {
			return menus.size();
		}

		@Override
		public Object getItem(int position) {
			return menus.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Menu menu = menus.get(position);
			// A new row is inflated on each call without reusing convertView, so no state from a
			// previous row carries over.
			View v = LayoutInflater.from(getActivity()).inflate(
					R.layout.menu_item, null);
			TextView mainText = (TextView) v.findViewById(R.id.menu_text);

			mainText.setText(menu.name);
			// Only the selected row gets the highlight color; other rows keep the layout's own
			// background.
			if (mSelectedMenuId == menu.id) {
				v.setBackgroundResource(R.color.line_color);
			}

			return v;
		}

	}
}
