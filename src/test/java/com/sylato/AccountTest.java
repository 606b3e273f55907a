/*
 * Drives sign-up, login, logout and password change through the real screens against the harness
 * server. Each test clicks views and runs the main looper with waitFor until asynchronous replies
 * land. It then checks the latest toast, the user stored by UserManager, and the screen started
 * next through follow. Form checks are asserted right after the click with no wait, since they
 * toast before any request is sent.
 */
package com.sylato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sylato.P4PLive.R;
import com.sylato.fragment.MyCameraFragment;
import com.sylato.fragment.PublicCameraFragment;
import com.sylato.fragment.SettingsFragmentActivity;
import com.sylato.http.HttpClient;
import com.sylato.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHarness {

	private static void type(android.app.Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static LoginActivity openLogin() throws Exception {
		MainActivity main = MainActivityTest.start();
		main.findViewById(R.id.my_stories_frame).performClick();
		// The toast shows that the signed-out start refused the item, so the login screen comes
		// next.
		assertEquals(main.getString(R.string.must_login), ShadowToast.getTextOfLatestToast());
		return follow(main, LoginActivity.class);
	}

	private RegsiterActivity openRegister() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.registerButton).performClick();
		final RegsiterActivity register = follow(login, RegsiterActivity.class);
		// The screen is ready only when it holds an auth id and its captcha image is visible (0 is
		// View.VISIBLE). The code typed later is looked up by that id.
		waitFor(() -> register.mAuthid != null && register.findViewById(R.id.imgValidCode).getVisibility() == 0);
		return register;
	}

	private static void fillForm(RegsiterActivity r, String account, String pwd, String repwd, String code) {
		type(r, R.id.reg_username, account);
		type(r, R.id.reg_password, pwd);
		type(r, R.id.reg_repassword, repwd);
		type(r, R.id.edtValidCode, code);
	}

	@Test
	public void registeredAccountLogsIn() throws Exception {
		RegsiterActivity register = openRegister();
		fillForm(register, "new@example.com", "newpass1", "newpass1", server.captchaCode(register.mAuthid));
		register.findViewById(R.id.regButton).performClick();
		waitFor(() -> register.isFinishing());
		assertEquals(register.getString(R.string.success_to_register), ShadowToast.getTextOfLatestToast());

		// Logging in as the new account shows that the server kept it.
		MainActivity main = signedInStart("new@example.com", "newpass1");
		assertTrue(UserManager.getInstance().getUser().isLogin());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyCameraFragment);
	}

	@Test
	public void registerFormShowsTheFirstFailingRule() throws Exception {
		RegsiterActivity r = openRegister();
		// Each row breaks one rule while passing every rule checked before it, so its toast names
		// that rule, and the rows follow the screen's check order. The 27-character address is
		// well formed, so it fails on length, not format. abcdeg differs from abcdef only in the
		// last letter.
		String[][] cases = { { "", "abcdef", "abcdef", "1" }, { "a23456789012345678901@x.com", "abcdef", "abcdef", "1" },
				{ "not-an-email", "abcdef", "abcdef", "1" }, { "a@b.com", "", "abcdef", "1" },
				{ "a@b.com", "abc", "abc", "1" }, { "a@b.com", "abcdef", "", "1" }, { "a@b.com", "abcdef", "abcdeg", "1" },
				{ "a@b.com", "abcdef", "abcdef", "" } };
		int[] messages = { R.string.account_null, R.string.account_length_err, R.string.account_format_err,
				R.string.pass_null, R.string.password_format_err, R.string.repass_null, R.string.repasserr,
				R.string.ver_code_null };
		for (int i = 0; i < cases.length; i++) {
			fillForm(r, cases[i][0], cases[i][1], cases[i][2], cases[i][3]);
			r.findViewById(R.id.regButton).performClick();
			assertEquals(r.getString(messages[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void wrongCodeShowsTheReplyAndANewCaptcha() throws Exception {
		RegsiterActivity r = openRegister();
		String firstAuthid = r.mAuthid;
		fillForm(r, "new@example.com", "newpass1", "newpass1", "0");
		r.findViewById(R.id.regButton).performClick();
		// The server's reply comes back asynchronously, so the test waits for a toast containing
		// 111.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("111"));
		// A failed attempt fetches a new captcha, which replaces the auth id.
		waitFor(() -> !firstAuthid.equals(r.mAuthid));
		// The code field is cleared and the screen stays open for another try.
		assertEquals("", ((TextView) r.findViewById(R.id.edtValidCode)).getText().toString());
		assertFalse(r.isFinishing());

		// No captcha from the server: the image shows again, so a tap can ask once more.
		waitFor(() -> r.findViewById(R.id.imgValidCode).getVisibility() == View.VISIBLE);
		// The test relies on the next captcha request reading this setting again.
		System.setProperty(HttpClient.SERVER_SETTING, "http://127.0.0.1:1/");
		r.findViewById(R.id.imgValidCode).performClick();
		// Recovered means the image is tappable again and its own spinner is hidden.
		waitFor(() -> r.findViewById(R.id.imgValidCode).getVisibility() == View.VISIBLE
				&& r.findViewById(R.id.imgProgressBar).getVisibility() == View.GONE);
	}

	@Test
	public void loginRefusesEmptyFieldsAndUnknownUsers() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.loginButton).performClick();
		// Empty fields are refused locally, so the toast is already there.
		assertEquals(login.getString(R.string.please_input_username_and_password), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_username, "tester@demo.example");
		type(login, R.id.login_password, "whatever");
		login.findViewById(R.id.loginButton).performClick();
		// Uses waitFor, since this refusal comes from the server's reply.
		waitFor(() -> "登陆失败：用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(UserManager.getInstance().getUser().isLogin());
	}

	@Test
	public void loginStoresTheUserAndRemembersThePasswordOnlyWhenAsked() throws Exception {
		// The first sign-in leaves the remember box unticked.
		MainActivity main = signedInStart("user@example.com", "secret1");
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyCameraFragment);
		// Access arrives after login finishes, so the test waits for it before reading the stored
		// user.
		waitFor(() -> UserManager.getInstance().getUser().getAccess() != null);
		assertEquals("user@example.com", UserManager.getInstance().getUser().getUserName());

		// A fresh login screen reads the stored user: name filled in, password empty, box
		// unticked.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("user@example.com", ((TextView) again.findViewById(R.id.login_username)).getText().toString());
		assertEquals("", ((TextView) again.findViewById(R.id.login_password)).getText().toString());
		assertFalse(((CheckBox) again.findViewById(R.id.savepwd)).isChecked());
		type(again, R.id.login_password, "secret1");
		// performClick ticks the box, so this login saves the password.
		again.findViewById(R.id.savepwd).performClick();
		again.findViewById(R.id.loginButton).performClick();
		waitFor(() -> again.isFinishing());

		// Now both the password and the ticked box come back.
		LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("secret1", ((TextView) third.findViewById(R.id.login_password)).getText().toString());
		assertTrue(((CheckBox) third.findViewById(R.id.savepwd)).isChecked());
	}

	@Test
	public void logoutReturnsToASignedOutStart() throws Exception {
		MainActivity main = signedInStart("user@example.com", "secret1");
		// Waits for the signed-in device list, two cameras for this account, so the logout is seen
		// emptying it.
		waitFor(() -> UbiaApplication.myDeviceList.size() == 2);
		main.findViewById(R.id.signout_frame).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the posted sign-out work run before checking.
		idleFor(100);
		assertTrue(main.isFinishing());
		assertFalse(UserManager.getInstance().getUser().isLogin());
		assertTrue(UbiaApplication.myDeviceList.isEmpty());

		// The app restarts through WelcomeActivity, and the new main screen shows
		// PublicCameraFragment, the signed-out view.
		WelcomeActivity welcome = follow(main, WelcomeActivity.class);
		MainActivity restarted = follow(welcome, MainActivity.class);
		assertTrue(restarted.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PublicCameraFragment);
	}

	@Test
	public void changePasswordChecksTheFormAndTheNewPasswordLogsIn() throws Exception {
		signedInStart("user@example.com", "secret1");
		SettingsFragmentActivity settings = Robolectric.buildActivity(SettingsFragmentActivity.class).setup().get();
		// pwd opens the change-password dialog, which stays open across the rejected rows below.
		settings.findViewById(R.id.pwd).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Rows in check order: an empty old password, a wrong old password, a confirmation
		// differing only in case, a different confirmation, then a valid change.
		String[][] cases = { { "", "n", "n" }, { "wrong", "newpass2", "newpass2" }, { "secret1", "newpass2", "NEWPASS2" },
				{ "secret1", "newpass2", "other" }, { "secret1", "newpass2", "newpass2" } };
		// Four messages for five rows: the last, valid row is sent to the server, and its result
		// is checked after waitFor.
		int[] messages = { R.string.tips_all_field_can_not_empty, R.string.tips_old_password_is_wrong,
				R.string.tips_new_passwords_do_not_match, R.string.tips_new_passwords_do_not_match };
		for (int i = 0; i < cases.length; i++) {
			((TextView) dialog.findViewById(R.id.edtOldPassword)).setText(cases[i][0]);
			((TextView) dialog.findViewById(R.id.edtNewPassword)).setText(cases[i][1]);
			((TextView) dialog.findViewById(R.id.edtConfirmPassword)).setText(cases[i][2]);
			dialog.findViewById(R.id.btnOK).performClick();
			if (i < messages.length)
				assertEquals(settings.getString(messages[i]), ShadowToast.getTextOfLatestToast());
		}
		// A successful change closes settings and shows the success toast.
		waitFor(() -> settings.isFinishing());
		assertEquals(settings.getString(R.string.success_to_changepwd), ShadowToast.getTextOfLatestToast());

		// The login form is already filled with the stored name, so only the new password is
		// typed.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_password, "newpass2");
		login.findViewById(R.id.loginButton).performClick();
		waitFor(() -> login.isFinishing());
		follow(login, MainActivity.class);
	}
}
