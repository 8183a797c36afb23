/*
 * Exercises the job payment screens under Robolectric against the backend stub. Each test puts
 * device settings on the backend, signs in, and opens a job's payment list through the app
 * controller. It then chooses a payment type, fills the form and answers the dialogs that follow,
 * and checks the Payments, Emails or Customers rows the backend holds. follow() and returnTo()
 * stand in for the system's activity stack, pausing covered screens and destroying finished ones.
 * They share the paused set, so no activity is paused twice. Everything is polled by idling the
 * main looper, since the app's backend calls finish asynchronously.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import backendstub.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Payments (jobs 34-39): a job's payment list and deleting a tender, recording cash / check /
 * coupon / card payments for each card gateway setting, the audio-jack reader, the hosted web card
 * form and stored payment profiles, run from the launcher against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

	/**
	 * Activities this test has paused and not yet resumed. JUnit creates a new test instance per
	 * test method, so the set starts empty in every test.
	 */
	private final Set<Activity> paused = new HashSet<>();

	@Test
	public void listShowsTheCustomersTendersAndDeletesOwnOne() throws Exception {
		// Job 1002 has payment history in the seeded data, so the list shows tenders from all the
		// customer's jobs.
		Activity list = openPaymentList(1002);
		// payment history is on: the customer's tenders of all jobs, and the job's balance
		assertEquals(2, rows(list));
		assertEquals(View.GONE, list.findViewById(R.id.ll_offline).getVisibility());
		assertTrue(AppRun.texts(list).containsAll(Arrays.asList("Cash", "$20.00", "Check", "$200.00", "$45.00")));

		// record a cash payment of 15 (no receipt), then come back to the list
		Activity pay = choose(list, R.string.str_cash);
		// A cash payment needs only the amount; the receipt dialog is declined with its negative
		// button.
		amount(pay, "15.00");
		submit(pay);
		click(receipt(), DialogInterface.BUTTON_NEGATIVE);
		click(dialogWith("Payment recorded successfully"), DialogInterface.BUTTON_POSITIVE);
		final JsonObject recorded = waitForPayment(1002, 15.0);
		// The payment screen and its list both finished on success, so the list is rebuilt from
		// the closed screen.
		final Activity again = openPaymentListAgain(pay, 1002);
		AppRun.waitFor("3 rows", () -> rows(again) == 3);
		// $30.00 is the earlier $45.00 balance less the 15.00 just recorded.
		assertTrue(AppRun.texts(again).contains("$30.00"));

		// long press the own row, Delete, Yes
		ListView lv = (ListView) again.findViewById(R.id.lv_job_payment_list);
		// rowOf gives the index among laid-out child views. The long press below uses it as child
		// index, position and id alike.
		int own = rowOf(again, "$15.00");
		// The long-click listener is called directly, since Robolectric does not turn a click into
		// a long press.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(own), own, own);
		// The first entry of the action list is taken as Delete.
		Dialog actions = dialogWith(again.getString(R.string.str_select_action));
		((AlertDialog) actions).getListView().performItemClick(null, 0, 0);
		click(dialogWith(again.getString(R.string.str_confirm_delete_tender)), DialogInterface.BUTTON_POSITIVE);

		AppRun.waitFor("2 rows", () -> rows(again) == 2);
		// Deleting on the device must remove the tender row, found by the TenderId the backend
		// gave it.
		AppRun.waitFor("payment deleted on the backend", () -> AppRun.backend.row("Payments", recorded.get("TenderId").getAsLong()) == null);
	}

	@Test
	public void cashPaymentWithReceiptEmailReachesTheBackend() throws Exception {
		Activity list = openPaymentList(1001);
		Activity pay = choose(list, R.string.str_cash);
		// Cash shows its type label and hides the check-number field.
		assertEquals("Cash", text(pay, R.id.tv_payment_type));
		assertEquals(View.GONE, pay.findViewById(R.id.ll_job_paym_check_number).getVisibility());

		amount(pay, "25.00");
		submit(pay);
		Dialog receipt = receipt();
		((EditText) receipt.findViewById(R.id.edit_text_dialog_edit_text)).setText("ann@example.com");
		// The positive button with an address filled in is what asks the backend to send the
		// receipt.
		click(receipt, DialogInterface.BUTTON_POSITIVE);
		click(dialogWith("Payment recorded successfully"), DialogInterface.BUTTON_POSITIVE);
		// Confirming the success dialog closes the payment screen.
		assertTrue(pay.isFinishing());

		JsonObject p = waitForPayment(1001, 25.0);
		assertEquals("Cash", p.get("PaymentMethod").getAsString());
		assertEquals("Completed", p.get("Status").getAsString());
		// The e-mail row counts only if it names the address and its PaymentId equals the tender's
		// TenderId.
		AppRun.waitFor("the receipt e-mail", () -> {
			for (JsonObject e : AppRun.backend.rows("Emails"))
				if (e.toString().contains("ann@example.com") && e.get("PaymentId").getAsLong() == p.get("TenderId").getAsLong())
					return true;
			return false;
		});
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletCashPaymentFromTheDetailPane() throws Exception {
		// The backend and sign-in are set up here directly rather than through openPaymentList.
		// The sw600dp qualifier gives the tablet layout, where the payment list opens inside the
		// dashboard instead of as its own screen.
		AppRun.startBackend();
		Activity dash = AppRun.login(AppRun.launch(), AppRun.PIN);
		assertTrue(String.valueOf(dash), dash instanceof ScreenDashboardJobs);
		// The same three controller calls as showList, but follow() is not used: the list lands as
		// a fragment in the dashboard's detail pane.
		GC().putSelectedJobId(1001);
		GC().putPrfInteger("VS_JOB_PAYMENT_TYPE", -1);
		GC().showState(550);
		idle(200);
		final FragmentJobPaymentList f = (FragmentJobPaymentList) ((AppCompatActivity) dash).getSupportFragmentManager()
				.findFragmentById(R.id.ll_detail_fragment_place);
		AppRun.waitFor("payment list in the detail pane", () -> f.isResumed() && f.getView().findViewById(R.id.pb_job_payment_list).getVisibility() == View.GONE);
		// On a tablet the single Collect button is hidden and one button per payment type shows
		// instead.
		assertEquals(View.GONE, f.getView().findViewById(R.id.bt_job_payment_collect).getVisibility());
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.ll_payment_tablet_buttons).getVisibility());

		f.getView().findViewById(R.id.btl_cash).performClick();
		// The cash button starts a separate payment activity, which follow() starts and brings to
		// the front.
		Activity pay = follow(dash);
		assertTrue(String.valueOf(pay), pay instanceof ScreenJobPaymentTM);
		final FragmentJobPayment fp = payment(pay);
		AppRun.waitFor("payment screen loaded", () -> fp.presenter.job != null && !fp.dlgLoading.isShowing());
		amount(pay, "26.00");
		submit(pay);
		click(receipt(), DialogInterface.BUTTON_NEGATIVE);
		click(dialogWith("Payment recorded successfully"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(pay.isFinishing());
		assertEquals("Cash", waitForPayment(1001, 26.0).get("PaymentMethod").getAsString());
	}

	@Test
	public void requiredPaymentFieldsShowTheirMessages() throws Exception {
		Activity list = openPaymentList(1001);
		Activity pay = choose(list, R.string.str_check);
		assertEquals(View.VISIBLE, pay.findViewById(R.id.ll_job_paym_check_number).getVisibility());

		// An amount of 0 counts as no amount and is refused before the check number is looked at.
		amount(pay, "0");
		submit(pay);
		click(dialogWith(pay.getString(R.string.str_no_amount)), DialogInterface.BUTTON_POSITIVE);
		amount(pay, "10.00");
		submit(pay);
		// With a valid amount, the next refusal is the missing check number, so the checks run
		// amount first.
		click(dialogWith(pay.getString(R.string.str_no_check_number)), DialogInterface.BUTTON_POSITIVE);

		// a card (record only): number, then expiration
		pay.findViewById(R.id.bt_job_paym_submit_not).performClick();
		// The other payment button closes the screen. returnTo(list) then destroys it and resumes
		// the list that follow() paused, so the Collect menu can be used again.
		returnTo(list);
		pay = choose(list, R.string.str_credit_cart);
		amount(pay, "10.00");
		submit(pay);
		// Card checks run in order: number first, then expiration, each refusing the submit with
		// its own message.
		click(dialogWith(pay.getString(R.string.str_no_cc_number)), DialogInterface.BUTTON_POSITIVE);
		((EditText) pay.findViewById(R.id.et_job_paym_ccnumber)).setText("4111111111111111");
		submit(pay);
		click(dialogWith(pay.getString(R.string.str_no_cexp)), DialogInterface.BUTTON_POSITIVE);

		// Half a second of idling lets any stray backend call land before checking that no 10.00
		// payment was stored for the job.
		idle(500);
		for (JsonObject p : AppRun.backend.rows("Payments"))
			assertFalse(p.get("JobId").getAsLong() == 1001 && p.get("Amount").getAsDouble() == 10.0);
	}

	@Test
	public void cardRecordedOnlyReachesTheBackend() throws Exception {
		// The setting pairs are stored on the backend before sign-in, so the app reads them during
		// the download after login.
		Activity list = openPaymentList(1009, "CCPaymentType", "0");
		Activity pay = choose(list, R.string.str_credit_cart);
		// With this setting the card-type field shows and the full card number is stored as typed.
		assertEquals(View.VISIBLE, pay.findViewById(R.id.ll_job_paym_ctype).getVisibility());
		amount(pay, "30.00");
		((EditText) pay.findViewById(R.id.et_job_paym_ccnumber)).setText("4111111111111111");
		expiration(pay, R.id.tv_job_paym_cexp);
		submit(pay);
		click(receipt(), DialogInterface.BUTTON_NEGATIVE);
		click(dialogWith("Payment recorded successfully"), DialogInterface.BUTTON_POSITIVE);

		JsonObject p = waitForPayment(1009, 30.0);
		assertEquals("Credit Card", p.get("PaymentMethod").getAsString());
		assertEquals("4111111111111111", p.get("CardNumber").getAsString());
		// CardType is compared as the string the payment row holds.
		assertEquals("1", p.get("CardType").getAsString());
	}

	@Test
	public void cardCapturedByTheBackend() throws Exception {
		Activity list = openPaymentList(1009, "CCPaymentType", "3");
		Activity pay = choose(list, R.string.str_credit_cart);
		// The holder name field is prefilled from the job's customer.
		assertEquals("John Carter", ((EditText) pay.findViewById(R.id.et_job_paym_cc_holder_name)).getText().toString());
		amount(pay, "31.00");
		((EditText) pay.findViewById(R.id.et_job_paym_ccnumber)).setText("4111111111111111");
		((EditText) pay.findViewById(R.id.et_job_paym_zip)).setText("94107");
		expiration(pay, R.id.tv_job_paym_cexp);
		submit(pay);
		// The success dialog is closed with its neutral button, which also closes the payment
		// screen.
		click(dialogWith("Payment recorded successfully"), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(pay.isFinishing());

		JsonObject p = waitForPayment(1009, 31.0);
		// With this setting the card is saved for the backend to charge later, marked by
		// SaveOnlineWithoutCharge.
		assertEquals("true", p.get("SaveOnlineWithoutCharge").getAsString());
		assertEquals("John Carter", p.get("CardHolderName").getAsString());
		assertEquals("94107", p.get("ZIPCode").getAsString());
	}

	@Test
	public void cardChargedThroughAuthorizeNetDeclinedThenApproved() throws Exception {
		Activity list = openPaymentList(1009);
		Activity pay = choose(list, R.string.str_credit_cart);
		assertEquals(View.VISIBLE, pay.findViewById(R.id.ll_job_paym_cc_holder_first_last).getVisibility());
		amount(pay, "32.00");
		((EditText) pay.findViewById(R.id.et_job_paym_ccnumber)).setText("4111111111111112");
		expiration(pay, R.id.tv_job_paym_cexp);
		// The number ending 1112 is declined by the backend stub's gateway. The error dialog must
		// carry more than its title.
		submit(pay);
		click(receipt(), DialogInterface.BUTTON_NEGATIVE);
		Dialog declined = dialogWith("Error");
		assertTrue(AppRun.texts(declined.getWindow().getDecorView()).toString(), AppRun.texts(declined.getWindow().getDecorView()).size() > 1);
		// After the decline the screen stays open, so the number is corrected and submitted again
		// on the same screen.
		click(declined, DialogInterface.BUTTON_POSITIVE);

		((EditText) pay.findViewById(R.id.et_job_paym_ccnumber)).setText("4111111111111111");
		submit(pay);
		click(receipt(), DialogInterface.BUTTON_NEGATIVE);
		click(dialogWith("Payment successful"), DialogInterface.BUTTON_POSITIVE);

		JsonObject p = waitForPayment(1009, 32.0);
		assertEquals("4", p.get("CCPaymentType").getAsString());
		// The stored number keeps only the last four digits behind XXXX.
		assertEquals("XXXX1111", p.get("CardNumber").getAsString());
		assertFalse(p.get("TransactionId").getAsString().isEmpty());
		// The declined attempt must have left no payment row with its masked number for this job.
		for (JsonObject o : AppRun.backend.rows("Payments"))
			assertFalse(o.get("JobId").getAsLong() == 1009 && "XXXX1112".equals(str(o, "CardNumber")));
	}

	@Test
	public void cardThroughIntuitShowsTheGatewayFailure() throws Exception {
		// The settings come in key, value order: CCPaymentType 2, plus an auth key and test mode.
		Activity list = openPaymentList(1009, "CCPaymentType", "2", "CCAuthKey", "ticket", "CCTestMode", "true");
		Activity pay = choose(list, R.string.str_credit_cart);
		assertEquals(View.VISIBLE, pay.findViewById(R.id.ll_job_paym_ccv).getVisibility());
		amount(pay, "33.00");
		((EditText) pay.findViewById(R.id.et_job_paym_ccnumber)).setText("4111111111111111");
		expiration(pay, R.id.tv_job_paym_cexp);
		submit(pay);
		click(receipt(), DialogInterface.BUTTON_NEGATIVE);
		click(dialogWith("Payment failure"), DialogInterface.BUTTON_NEUTRAL);

		// A gateway failure keeps the payment screen open.
		assertFalse(pay.isFinishing());
		// Checks only that no Completed payment of 33.00 exists; rows with another status are
		// allowed.
		assertNoPayment(1009, 33.0);
	}

	@Test
	public void cardThroughElementExpressShowsTheGatewayFailure() throws Exception {
		Activity list = openPaymentList(1009, "CCPaymentType", "5", "CCTestMode", "true");
		Activity pay = choose(list, R.string.str_credit_cart);
		assertEquals("John Carter", ((EditText) pay.findViewById(R.id.et_job_paym_cc_holder_name)).getText().toString());
		amount(pay, "34.00");
		((EditText) pay.findViewById(R.id.et_job_paym_ccnumber)).setText("4111111111111111");
		expiration(pay, R.id.tv_job_paym_cexp);
		submit(pay);
		click(receipt(), DialogInterface.BUTTON_NEGATIVE);
		click(dialogWith("Payment Failure"), DialogInterface.BUTTON_POSITIVE);

		assertFalse(pay.isFinishing());
		assertNoPayment(1009, 34.0);
	}

	@Test
	public void swipeReaderThatNeverAnswersShowsTheConnectionTimeout() throws Exception {
		// Record-audio permission is granted first; the swipe button is still disabled until a
		// reader answers.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Activity list = openPaymentList(1009);
		Activity pay = choose(list, R.string.str_credit_cart);
		assertEquals(View.VISIBLE, pay.findViewById(R.id.job_payment_fragment_swiper_layout).getVisibility());
		Button swipe = (Button) pay.findViewById(R.id.job_payment_fragment_swipe_and_collect_button);
		assertFalse(swipe.isEnabled());

		// a reader is plugged into the jack
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// A sticky headset-plug broadcast with state 1 makes the app see a reader in the audio
		// jack and start connecting.
		idle(100);
		assertEquals("Connecting...", text(pay, R.id.job_payment_fragment_swiper_status_text));
		// idleFor moves the paused looper's clock forward one second per step, for at most 30
		// steps. This lets the reader's timeout fire without real waiting.
		for (int i = 0; i < 30 && !text(pay, R.id.job_payment_fragment_swiper_status_text).startsWith("Connection Timeout"); i++)
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(text(pay, R.id.job_payment_fragment_swiper_status_text).startsWith("Connection Timeout"));
		// After the timeout the swipe button stays disabled.
		assertFalse(swipe.isEnabled());
	}

	@Test
	public void webCardPaymentShowsTheGatewayFailure() throws Exception {
		Activity list = openPaymentList(1009, "CCPaymentType", "1");
		Activity pay = choose(list, R.string.str_credit_cart);
		// With this setting the failure dialog comes up while the screen opens, before any input.
		Dialog failure = dialogWith("Failed to connect to server. Try again later.");
		assertEquals(View.VISIBLE, pay.findViewById(R.id.ll_web_payment_amount).getVisibility());
		// The web form replaces the normal card form: only the amount layout shows and the scroll
		// view is hidden.
		assertEquals(View.GONE, pay.findViewById(R.id.sv_job_payment).getVisibility());
		click(failure, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(pay.isFinishing());
	}

	@Test
	public void createAPaymentProfileAndChargeIt() throws Exception {
		// company 2 (SB360) takes cards through Authorize.Net (CCPaymentType 4)
		Activity list = showList(AppRun.sb360(), 2001);
		// The payment menu is searched by label text, so a label with no string resource works
		// too.
		Activity pay = choose(list, "Payment Profile");
		// The spinner holding one entry is taken as the customer having no stored profile yet.
		AppRun.waitFor("no profile yet", () -> ((Spinner) pay.findViewById(R.id.job_payment_fragment_payment_profile_spinner)).getCount() == 1);

		pay.findViewById(R.id.job_payment_fragment_add_payment_profile_button).performClick();
		assertEquals(View.VISIBLE, pay.findViewById(R.id.job_payment_fragment_payment_profile_creation_layout).getVisibility());
		((EditText) pay.findViewById(R.id.job_payment_fragment_payment_profile_first_name_edit)).setText("John");
		((EditText) pay.findViewById(R.id.job_payment_fragment_payment_profile_last_name_edit)).setText("Carter");
		((EditText) pay.findViewById(R.id.job_payment_fragment_payment_profile_card_number_edit)).setText("4111111111111111");
		((EditText) pay.findViewById(R.id.job_payment_fragment_payment_profile_address_edit)).setText("12 Main St");
		// The expiration helper works on the profile form's own expiration field.
		expiration(pay, R.id.job_payment_fragment_payment_profile_creation_expiration_spinner);
		pay.findViewById(R.id.job_payemnt_fragment_payment_creation_create_button).performClick();

		AppRun.waitFor("profile in the spinner", () -> AppRun.texts(pay).contains("XXXX1111"));
		assertEquals(View.GONE, pay.findViewById(R.id.job_payment_fragment_payment_profile_creation_layout).getVisibility());
		// Creating the profile must also store one profile id on the customer's backend row.
		AppRun.waitFor("profile id saved on the backend", () -> AppRun.backend.row("Customers", 2201).getAsJsonArray("AuthNetCustomerProfileIds").size() == 1);

		amount(pay, "35.00");
		submit(pay);
		click(receipt(), DialogInterface.BUTTON_NEGATIVE);
		click(dialogWith("Payment successful"), DialogInterface.BUTTON_POSITIVE);
		// The first Completed 35.00 row of the job decides the outcome: it passes only if that row
		// is a profile payment with a transaction id.
		AppRun.waitFor("payment completed on the backend", () -> {
			for (JsonObject p : AppRun.backend.rows("Payments"))
				if (p.get("JobId").getAsLong() == 2001 && p.get("Amount").getAsDouble() == 35.0 && "Completed".equals(str(p, "Status")))
					return "Payment Profile".equals(str(p, "PaymentMethod")) && !str(p, "TransactionId").isEmpty();
			return false;
		});
	}

	/**
	 * One DeviceSettings row as the backend stores it: a key and a value, both strings.
	 */
	private static JsonObject setting(String key, String value) {
		JsonObject o = new JsonObject();
		o.addProperty("key", key);
		o.addProperty("value", value);
		return o;
	}

	/**
	 * The app's controller singleton, through which tests select the job and switch screens
	 * without tapping.
	 */
	private static GlobalController GC() {
		return AppGlobal.getInstance().GC;
	}

	/**
	 * Puts the device settings (key, value, ...) on the backend, starts the app, logs in and opens
	 * the payment list of a job the way Job details › Collect payment does.
	 */
	private Activity openPaymentList(long jobId, String... settings) throws Exception {
		// settings holds key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the missing value.
		BackendStub b = AppRun.startBackend();
		for (int i = 0; i < settings.length; i += 2)
			b.put("DeviceSettings", setting(settings[i], settings[i + 1]));
		Activity a = AppRun.login(AppRun.launch(), AppRun.PIN);
		return showList(a, jobId);
	}

	private Activity showList(Activity from, long jobId) {
		// The job must be selected and the payment type preference reset to -1 before
		// showState(550) asks the app for the payment list.
		GC().putSelectedJobId(jobId);
		GC().putPrfInteger("VS_JOB_PAYMENT_TYPE", -1);
		GC().showState(550);
		// follow() starts the screen the controller asked for and pauses the one it covers.
		final Activity list = follow(from);
		assertTrue(String.valueOf(list), list instanceof ScreenJobPaymentList);
		// The list counts as loaded once the total text is filled in and the progress bar is gone.
		AppRun.waitFor("payment list loaded", () -> !text(list, R.id.tv_job_payment_total).isEmpty()
				&& list.findViewById(R.id.pb_job_payment_list).getVisibility() == View.GONE);
		return list;
	}

	/** After a recorded payment closed the payment screen and its list: back in the job, Collect payment again. */
	private Activity openPaymentListAgain(Activity closed, long jobId) {
		// returnTo(null) destroys the finished payment screen and list without resuming anything.
		returnTo(null);
		// The list is reopened from the closed activity, since the controller switches screens by
		// itself.
		return showList(closed, jobId);
	}

	/** Chooses a payment type in the list's Collect menu and returns the payment screen once loaded. */
	private Activity choose(Activity list, int label) {
		return choose(list, list.getString(label));
	}

	private Activity choose(Activity list, String label) {
		// The Collect button opens a menu dialog, found by its payment-type title.
		list.findViewById(R.id.bt_job_payment_collect).performClick();
		Dialog menu = dialogWith(list.getString(R.string.str_payment_type));
		// The items are found as the first ListView in the dialog.
		ListView items = find(menu.getWindow().getDecorView(), ListView.class);
		// Only laid-out child rows are searched. Every row whose texts include the label is
		// clicked, with the adapter's id for that position.
		for (int i = 0; i < items.getChildCount(); i++) {
			List<String> t = AppRun.texts(items.getChildAt(i));
			if (t.contains(label))
				items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
		}
		final Activity pay = follow(list);
		assertTrue(String.valueOf(pay), pay instanceof ScreenJobPayment);
		final FragmentJobPayment fp = payment(pay);
		// The payment screen counts as ready once its presenter holds the job and the loading
		// dialog is hidden.
		AppRun.waitFor("payment screen loaded", () -> fp.presenter.job != null && !fp.dlgLoading.isShowing());
		return pay;
	}

	/**
	 * Depth-first search that returns the first view of the type, the root itself included. It
	 * returns null when none matches.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The receipt dialog is recognised by its title string.
	 */
	private static Dialog receipt() {
		return dialogWith(RuntimeEnvironment.getApplication().getString(R.string.payment_receipt_dialog_title));
	}

	private static FragmentJobPayment payment(Activity pay) {
		return (FragmentJobPayment) ((AppCompatActivity) pay).getSupportFragmentManager().findFragmentById(R.id.screen_job_payment_fragment);
	}

	private static void amount(Activity pay, String value) {
		((EditText) pay.findViewById(R.id.et_job_paym_amount)).setText(value);
	}

	private static void submit(Activity pay) {
		pay.findViewById(R.id.bt_job_paym_submit).performClick();
	}

	/** Picks next year, this month, in the expiration picker opened from the given field. */
	private static void expiration(Activity pay, int field) {
		pay.findViewById(field).performClick();
		// The expiration picker is taken as the latest dialog Robolectric saw.
		Dialog d = ShadowDialog.getLatestDialog();
		// One step up the year, then select, gives next year and the current month.
		d.findViewById(R.id.bt_exp_y_plus).performClick();
		d.findViewById(R.id.bt_exp_select).performClick();
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1. Month index 2 formats as 03, then a slash
		// and the year plus one.
		assertEquals(String.format("%02d/%d", c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) + 1), text(pay, field));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Counts every adapter row, not only those laid out on screen.
	 */
	private static int rows(Activity list) {
		return ((ListView) list.findViewById(R.id.lv_job_payment_list)).getAdapter().getCount();
	}

	private static int rowOf(Activity list, String text) {
		ListView lv = (ListView) list.findViewById(R.id.lv_job_payment_list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			List<String> t = AppRun.texts(lv.getChildAt(i));
			if (t.contains(text))
				return i;
		}
		// fail throws AssertionError; the return after it only satisfies the compiler.
		fail("no row " + text);
		return -1;
	}

	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		// A missing key and a JSON null both read as the empty string, so callers can compare or
		// call isEmpty() without null checks.
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static JsonObject waitForPayment(final long jobId, final double amount) {
		// A one-element array carries the match out of the lambda, which can only capture
		// effectively final locals.
		final JsonObject[] found = new JsonObject[1];
		AppRun.waitFor("payment " + amount + " of job " + jobId + " on the backend", () -> {
			for (JsonObject p : AppRun.backend.rows("Payments"))
				if (p.get("JobId").getAsLong() == jobId && p.get("Amount").getAsDouble() == amount) {
					found[0] = p;
					return true;
				}
			return false;
		});
		return found[0];
	}

	private static void assertNoPayment(long jobId, double amount) {
		// Idling first gives a pending backend call time to land, so the check is not passed too
		// early.
		idle(500);
		for (JsonObject p : AppRun.backend.rows("Payments"))
			assertFalse(p.toString(), p.get("JobId").getAsLong() == jobId && p.get("Amount").getAsDouble() == amount && "Completed".equals(str(p, "Status")));
	}

	/** The showing dialog that has the text, once it shows. */
	private static Dialog dialogWith(final String text) {
		final Dialog[] found = new Dialog[1];
		// The list of shown dialogs is built once, before waiting. It goes only into the failure
		// message and reflects the dialogs at call time.
		List<String> shown = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			shown.add(d.getClass().getSimpleName() + (d.isShowing() ? "+" : "-") + AppRun.texts(d.getWindow().getDecorView()));
		AppRun.waitFor("a dialog with " + text + " (shown: " + shown + ")", () -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && AppRun.texts(d.getWindow().getDecorView()).contains(text)) {
					found[0] = d;
					return true;
				}
			return false;
		});
		return found[0];
	}

	private static void click(Dialog d, int which) {
		// Both the support and the platform AlertDialog are handled; any other dialog type fails
		// the cast.
		Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
				: ((android.app.AlertDialog) d).getButton(which);
		b.performClick();
		// A short idle lets the button's handler run before the caller looks for the next dialog.
		idle(50);
	}

	private static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// do-while idles the looper at least once even for 0 ms. The sleeps between passes give
		// background threads time to post their results.
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Returns null for an activity the run did not start, which follow() then leaves unpaused.
	 */
	private static ActivityController<? extends Activity> controller(Activity a) {
		for (ActivityController<? extends Activity> c : AppRun.started)
			if (c.get() == a)
				return c;
		return null;
	}

	/**
	 * Like AppRun.settle, but starts every activity asked for in the order asked (Robolectric hands
	 * started intents back newest first), pausing the screen it covers as Android does.
	 */
	private Activity follow(Activity current) {
		long quietSince = System.currentTimeMillis();
		long end = System.currentTimeMillis() + 60000;
		// Ends after 1.5 s with no new start request, or after 60 s in all, and returns the
		// activity in front.
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			LinkedList<Intent> asked = new LinkedList<>();
			Intent next;
			// Draining with addFirst reverses Robolectric's order, so the loop below starts the
			// intents in the order they were asked for.
			while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				asked.addFirst(next);
			for (Intent i : asked) {
				if (i.getComponent() == null)
					continue;
				ActivityController<? extends Activity> c = controller(current);
				// A covered screen is paused once, and only if it is not finishing. The paused set
				// stops a second pause when several starts follow one another.
				if (c != null && !paused.contains(current) && !current.isFinishing()) {
					c.pause();
					paused.add(current);
				}
				current = AppRun.start(i);
				// Each start resets the quiet timer, so a screen that starts another one right
				// away is followed too.
				quietSince = System.currentTimeMillis();
			}
			if (asked.isEmpty())
				sleep(30);
		}
		return current;
	}

	/** Ends the screens that finished and resumes the given one (none: only ends them). */
	private void returnTo(Activity under) {
		idle(50);
		// Finished activities are stopped and destroyed but stay in AppRun.started. A snapshot of
		// the list is walked.
		for (ActivityController<? extends Activity> c : new ArrayList<>(AppRun.started)) {
			Activity a = c.get();
			if (a.isFinishing() && !a.isDestroyed()) {
				// Only activities not yet paused are paused, so pause never runs twice on one
				// controller.
				if (!paused.contains(a))
					c.pause();
				paused.add(a);
				c.stop().destroy();
			}
		}
		// under is resumed only if this test paused it; removing it from the set lets follow()
		// pause it again later.
		if (under != null && paused.remove(under))
			controller(under).resume();
		idle(50);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt fails the test as an unchecked exception, so callers need no throws
			// clause.
			throw new IllegalStateException(e);
		}
	}
}
