/*
 * Drives ExternalInterface under Robolectric the way the game would: each test starts a
 * UnityPlayerActivity, hands JSON commands to ExternalProcess, runs the main looper so posted
 * callbacks finish, and reads replies back from the log lines the activity writes under REPLY_TAG.
 * The default BillingClient answers as a store with no purchases, and PaidStore is swapped in by
 * reflection when a test needs a purchase, a product or a chosen billing-flow answer. Local-push
 * tests take the scheduled alarm from the shadow AlarmManager and run its receiver by hand. The
 * activity and interface fields are rebuilt by start() before each test.
 */
package net.quadetec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Each job through ExternalProcess, as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class ExternalInterfaceTest {
    /**
     * The one purchase PaidStore reports; gem_100 and token-1 are what the StartIAP and
     * START_CONSUME tests look for.
     */
    private static final String RECEIPT = "{\"productId\":\"gem_100\",\"purchaseToken\":\"token-1\"}";

    private UnityPlayerActivity activity;
    /**
     * Taken from Instance() and re-initialised against each new activity in start().
     */
    private ExternalInterface external;

    @Before
    public void setUp() {
        // A plain MAIN intent carries no link, so tests that need an invite link call start()
        // again.
        start(new Intent(Intent.ACTION_MAIN));
    }

    private void start(Intent intent) {
        // Cleared first so replies and logs from an earlier activity are not counted.
        ShadowLog.clear();
        // create() runs onCreate, so the activity exists before Init binds the interface to it.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class, intent).create().get();
        external = ExternalInterface.Instance();
        external.Init(activity);
    }

    private void send(String json) {
        external.ExternalProcess(json);
        // Runs everything posted to the main looper before the test asserts; for example
        // launchBillingFlow posts onPurchasesUpdated, so without this the StartIAP reply would not
        // be logged yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<JsonObject> replies() {
        List<JsonObject> replies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayerActivity.REPLY_TAG)) {
            // Each reply line is gameObject + "." + method + " " + JSON, so the text after the
            // first space is parsed as the reply object.
            replies.add(JsonParser.parseString(item.msg.substring(item.msg.indexOf(' ') + 1)).getAsJsonObject());
        }
        return replies;
    }

    private JsonObject lastReply() {
        List<JsonObject> replies = replies();
        // With no reply logged this is get(-1), which throws and fails the test.
        return replies.get(replies.size() - 1);
    }

    private static String field(JsonObject reply, String name) {
        // A member missing from the reply gives null here and then a NullPointerException.
        return reply.get(name).getAsString();
    }

    private static void assertAnswer(JsonObject reply, String function, String result) {
        assertEquals(function, field(reply, "m_strFunction"));
        assertEquals(result, field(reply, "RESULT"));
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Matches the whole message, not a part of it.
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** A paid store that this test plays: it holds one purchase and knows its product. */
    static class PaidStore extends BillingClient {
        /**
         * The code that launchBillingFlow posts back; a test sets ITEM_ALREADY_OWNED (7) to make
         * the flow fail.
         */
        int flowAnswer = BillingResponse.OK;
        /**
         * Tokens in the order consumeAsync received them.
         */
        final List<String> consumed = new ArrayList<>();
        boolean ended;

        PaidStore(PurchasesUpdatedListener listener) {
            // The listener is external.m_hBilling, so posted flow answers reach the Billing
            // object.
            super(listener);
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            try {
                // Ignores skuType: every query returns the single RECEIPT purchase with
                // signature-1.
                return new Purchase.PurchasesResult(BillingResponse.OK,
                        Collections.singletonList(new Purchase(RECEIPT, "signature-1")));
            } catch (Exception e) {
                // Purchase and SkuDetails parse JSON in their constructors and declare a checked
                // exception, wrapped here so the override keeps its signature.
                throw new AssertionError(e);
            }
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            try {
                // Answers at once, whatever the params, with the gem_100 product.
                listener.onSkuDetailsResponse(BillingResponse.OK, Collections.singletonList(
                        new SkuDetails("{\"productId\":\"gem_100\",\"title\":\"100 gems\",\"price\":\"$0.99\"}")));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
            // Records the token before answering OK on the same thread.
            consumed.add(purchaseToken);
            listener.onConsumeResponse(BillingResponse.OK, purchaseToken);
        }

        @Override
        public void endConnection() {
            ended = true;
        }

        @Override
        public int launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Posts rather than calling directly, so the answer arrives only when send() idles the
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> purchasesUpdatedListener.onPurchasesUpdated(flowAnswer, null));
            return BillingResponse.OK;
        }
    }

    private PaidStore usePaidStore() throws Exception {
        PaidStore store = new PaidStore(external.m_hBilling);
        // Replaces Billing's private client field in the object the interface holds; tests call
        // this after OnExternal_Init.
        Field client = Billing.class.getDeclaredField("m_hBillingClient");
        client.setAccessible(true);
        client.set(external.m_hBilling, store);
        return store;
    }

    @Test
    public void initAnswersWithStoreVersionAndInviteCode() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("rabbit://invite/ABC")));
        send("{\"m_strFunction\":\"OnExternal_Init\",\"m_strCommand\":\"start\",\"m_strPublicKey\":\"KEY\"}");

        JsonObject reply = lastReply();
        assertAnswer(reply, "OnInitResult", "SUCCESS");
        assertEquals("GOOGLE", field(reply, "m_strStore"));
        // Expected as "1(" + the JVM's os.arch + "-google-release)".
        assertEquals("1(" + System.getProperty("os.arch") + "-google-release)", field(reply, "m_ClientVersion"));
        assertEquals("/ABC", field(reply, "m_strInviteCode"));
        assertTrue(logged(Billing.TAG, "Check Inventory"));
        // The command and public key are expected to be passed on to the activity's Init.
        assertTrue(logged("UnityPlayerActivity", "Init command=start publicKey=KEY"));
    }

    @Test
    public void initGivesNoInviteCodeWithoutAnInviteLink() {
        send("{\"m_strFunction\":\"OnExternal_Init\"}");
        assertEquals("", field(lastReply(), "m_strInviteCode"));

        // A link whose host is event, not invite, must also give an empty code.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("rabbit://event/ABC")));
        send("{\"m_strFunction\":\"OnExternal_Init\"}");
        assertEquals("", field(lastReply(), "m_strInviteCode"));
    }

    @Test
    public void updateItemListReplacesTheListAndChecksTheInventory() {
        send("{\"m_strFunction\":\"OnExternal_Init\"}");
        // Cleared so the Check Inventory log below can only come from UpdateItemList.
        ShadowLog.clear();
        send("{\"m_strFunction\":\"OnExternal_UpdateItemList\",\"m_ItemList\":[\"gem_100\",\"gem_500\"]}");

        assertEquals(Arrays.asList("gem_100", "gem_500"), external.m_hBilling.m_ItemList);
        assertTrue(logged(Billing.TAG, "Check Inventory"));
        assertAnswer(lastReply(), "OnUpdateItemListResult", "SUCCESS");
    }

    @Test
    public void startIapOnTheUnpaidStoreIsCancelled() {
        send("{\"m_strFunction\":\"OnExternal_Init\"}");
        send("{\"m_strFunction\":\"OnExternal_StartIAP\",\"m_strSKU\":\"gem_100\"}");

        JsonObject reply = lastReply();
        assertEquals("OnStartIAPResult", field(reply, "m_strFunction"));
        // The default store cancels every flow, yet the expected code is -1005, not the store's
        // USER_CANCELED value of 1.
        assertEquals("-1005", field(reply, "m_strErrorCode"));
    }

    @Test
    public void startIapOnAPaidStoreSendsTheReceiptAndTheProduct() throws Exception {
        send("{\"m_strFunction\":\"OnExternal_Init\"}");
        usePaidStore();
        // Cleared so the purchase reply is index 0 and the product reply index 1.
        ShadowLog.clear();
        send("{\"m_strFunction\":\"OnExternal_StartIAP\",\"m_strSKU\":\"gem_100\"}");

        List<JsonObject> replies = replies();
        JsonObject purchase = replies.get(0);
        assertEquals("OnStartIAPResult", field(purchase, "m_strFunction"));
        assertEquals("", field(purchase, "m_strErrorCode"));
        assertEquals("gem_100", field(purchase, "m_strSKU"));
        JsonObject info = JsonParser.parseString(field(purchase, "m_strBillingInfo")).getAsJsonObject();
        assertEquals("1", field(info, "m_strType"));
        assertEquals("gem_100", field(info, "m_strItem"));
        // m_strReceipt is expected to be the raw receipt JSON in Base64 without line wraps.
        assertEquals(RECEIPT, new String(Base64.decode(field(info, "m_strReceipt"), Base64.NO_WRAP), "UTF-8"));
        assertEquals("signature-1", field(info, "m_strSignature"));

        JsonObject product = replies.get(1);
        assertEquals("OnSkuDetailsResult", field(product, "m_strFunction"));
        assertEquals("gem_100", field(product, "m_strSKU"));
        assertEquals("100 gems", field(product, "m_strTitle"));
        assertEquals("$0.99", field(product, "m_strPrice"));
    }

    @Test
    public void startIapOfAnOwnedItemFailsWithItsCodeAndQueriesTheHistory() throws Exception {
        send("{\"m_strFunction\":\"OnExternal_Init\"}");
        usePaidStore().flowAnswer = BillingClient.BillingResponse.ITEM_ALREADY_OWNED;
        ShadowLog.clear();
        send("{\"m_strFunction\":\"OnExternal_StartIAP\",\"m_strSKU\":\"gem_100\"}");

        JsonObject reply = lastReply();
        assertEquals("OnStartIAPResult", field(reply, "m_strFunction"));
        // ITEM_ALREADY_OWNED is 7, so the code and the "(CODE:7)" ending of the description both
        // carry it.
        assertEquals("7", field(reply, "m_strErrorCode"));
        assertEquals("Your payment has been canceled.\n(CODE:7)", field(reply, "m_strErrorDesc"));
        assertTrue(logged(Billing.TAG, "CheckAndQueryPurchaseHistory - Start"));
    }

    @Test
    public void sendTrackingLogsEachParameter() {
        send("{\"m_strFunction\":\"OnExternal_Init\"}");
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so a Y value must be read without
        // overflowing or throwing, and its log must show the same digits.
        send("{\"m_strFunction\":\"OnExternal_SendTracking\",\"m_strEvent\":\"level_up\","
                + "\"m_Type\":[\"level\",\"hero\",\"gold\"],\"m_Data\":[\"3\",\"rabbit\",\"3000000000\"],\"m_IsNumber\":[\"Y\",\"N\",\"Y\"]}");

        assertTrue(logged("Unity_ExternalInterface", "Add Event:level=3"));
        assertTrue(logged("Unity_ExternalInterface", "Add Event:gold=3000000000"));
        assertTrue(logged("Unity_ExternalInterface", "Add Event:hero=rabbit"));
        assertAnswer(lastReply(), "OnSendTrackingResult", "SUCCESS");
    }

    @Test
    public void sendTrackingReadsAYFlagAsANumber() {
        send("{\"m_strFunction\":\"OnExternal_Init\"}");
        int before = replies().size();
        try {
            // "three" flagged Y is expected to throw NumberFormatException out of ExternalProcess.
            send("{\"m_strFunction\":\"OnExternal_SendTracking\",\"m_strEvent\":\"e\","
                    + "\"m_Type\":[\"level\"],\"m_Data\":[\"three\"],\"m_IsNumber\":[\"Y\"]}");
            fail("a non-number marked Y was taken");
        } catch (NumberFormatException expected) {
            // The reply count must not change, so the throw comes before any reply.
            assertEquals(before, replies().size());
        }
    }

    @Test
    public void simpleCommandsAnswerSuccessEachTime() {
        send("{\"m_strFunction\":\"OnExternal_Init\"}");
        // Cleared so the Init reply is not among the four counted below.
        ShadowLog.clear();
        send("{\"m_strFunction\":\"OnExternal_SimpleCommand\",\"m_strCommand\":\"CHECK_PURCHASE\"}");
        assertTrue(logged(Billing.TAG, "CheckAndQueryPurchaseHistory - Start"));
        assertTrue(logged(Billing.TAG, "Check Inventory"));

        for (String command : new String[] {"START_CONSUME", "LOGOUT", "UNKNOWN"}) {
            send("{\"m_strFunction\":\"OnExternal_SimpleCommand\",\"m_strCommand\":\"" + command + "\",\"m_strValue1\":\"gem_100\"}");
        }
        List<JsonObject> replies = replies();
        // CHECK_PURCHASE plus the three commands in the loop; UNKNOWN must also answer SUCCESS.
        assertEquals(4, replies.size());
        for (JsonObject reply : replies) {
            assertAnswer(reply, "OnSimpleCommandResult", "SUCCESS");
        }
    }

    @Test
    public void startConsumeConsumesOnlyAnOwnedItem() throws Exception {
        send("{\"m_strFunction\":\"OnExternal_Init\"}");
        PaidStore store = usePaidStore();
        // Loads the one owned purchase, so START_CONSUME can find gem_100's token.
        external.m_hBilling.CheckInventory();

        send("{\"m_strFunction\":\"OnExternal_SimpleCommand\",\"m_strCommand\":\"START_CONSUME\",\"m_strValue1\":\"gem_500\"}");
        // gem_500 is not owned, so nothing may be consumed.
        assertTrue(store.consumed.isEmpty());
        send("{\"m_strFunction\":\"OnExternal_SimpleCommand\",\"m_strCommand\":\"START_CONSUME\",\"m_strValue1\":\"gem_100\"}");
        assertEquals(Collections.singletonList("token-1"), store.consumed);
    }

    @Test
    public void onDestroyEndsTheBillingConnection() throws Exception {
        send("{\"m_strFunction\":\"OnExternal_Init\"}");
        PaidStore store = usePaidStore();
        external.onDestroy();
        assertTrue(store.ended);
    }

    @Test
    public void localPushShowsTheNotificationWhenItsAlarmIsDue() throws Exception {
        // The channel id matches the push ID, which the receiver uses as its channel.
        external.OnCreateNotifyChannel("daily", "Daily reward");
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("daily");
        assertEquals("Daily reward", channel.getName().toString());

        // Times taken around the send bracket the trigger: a delay of 60 seconds must land between
        // before + 60000 and after + 60000 ms.
        long before = System.currentTimeMillis();
        send("{\"m_strFunction\":\"OnExternal_LocalPush\",\"m_strSet\":\"1\",\"m_strDelay\":\"60\","
                + "\"m_strID\":\"daily\",\"m_strTitle\":\"Reward\",\"m_strDesc\":\"Come back\"}");
        long after = System.currentTimeMillis();
        assertAnswer(lastReply(), "OnLocalPushResult", "SUCCESS");

        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000 && alarm.getTriggerAtMs() <= after + 60_000);
        Intent due = shadowOf(alarm.operation).getSavedIntent();
        // The alarm never fires under test, so the receiver class named in the saved intent is
        // built by reflection and its onReceive is called directly.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(due.getComponent().getClassName())
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(activity, due);

        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("daily", shown.getChannelId());
        assertEquals("Reward", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void localPushOfTheSameIdReplacesOrCancelsIt() {
        send("{\"m_strFunction\":\"OnExternal_LocalPush\",\"m_strSet\":\"1\",\"m_strDelay\":\"60\",\"m_strID\":\"daily\"}");
        // A second daily push must replace the first alarm rather than add one, so three sends
        // leave two alarms.
        send("{\"m_strFunction\":\"OnExternal_LocalPush\",\"m_strSet\":\"1\",\"m_strDelay\":\"30\",\"m_strID\":\"daily\"}");
        send("{\"m_strFunction\":\"OnExternal_LocalPush\",\"m_strSet\":\"1\",\"m_strDelay\":\"90\",\"m_strID\":\"weekly\"}");
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // m_strSet 0 cancels the alarm of that ID; the delay is ignored.
        send("{\"m_strFunction\":\"OnExternal_LocalPush\",\"m_strSet\":\"0\",\"m_strDelay\":\"0\",\"m_strID\":\"daily\"}");
        send("{\"m_strFunction\":\"OnExternal_LocalPush\",\"m_strSet\":\"0\",\"m_strDelay\":\"0\",\"m_strID\":\"weekly\"}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void localPushWithANonNumberDelayThrowsBeforeAnyReply() {
        try {
            send("{\"m_strFunction\":\"OnExternal_LocalPush\",\"m_strSet\":\"1\",\"m_strDelay\":\"soon\",\"m_strID\":\"daily\"}");
            fail("a non-number delay was taken");
        } catch (NumberFormatException expected) {
            // setUp cleared the log and no Init was sent, so any reply here would have come from
            // this push.
            assertTrue(replies().isEmpty());
        }
    }

    @Test
    public void loginFailsForWantOfASignInService() {
        // No Init is sent; the login is expected to fail and name its login type in the
        // description.
        send("{\"m_strFunction\":\"OnExternal_Login\",\"m_strLoginType\":\"GOOGLE\"}");

        JsonObject reply = lastReply();
        assertAnswer(reply, "OnLoginResult", "FAIL");
        assertEquals("GOOGLE", field(reply, "m_strLoginType"));
        assertFalse(field(reply, "m_strErrorCode").isEmpty());
        assertTrue(field(reply, "m_strErrorDesc").contains("GOOGLE"));
    }

    @Test
    public void asyncNotifyAnswersWithItsCommandAsMode() {
        send("{\"m_strFunction\":\"OnExternal_AsyncNotify\",\"m_strCommand\":\"PAUSE\"}");

        assertAnswer(lastReply(), "OnAsyncNotifyResult", "SUCCESS");
        assertEquals("PAUSE", field(lastReply(), "m_strMode"));
    }

    @Test
    public void externalEventHandlerAnswersWithItsEvent() {
        send("{\"m_strFunction\":\"OnExternal_ExternalEventHandler\",\"m_strEvent\":\"RESUME\"}");

        assertAnswer(lastReply(), "OnExternalEventHandlerResult", "SUCCESS");
        assertEquals("RESUME", field(lastReply(), "m_strEvent"));
    }

    @Test
    public void inviteFriendSharesTheMessageAndToken() {
        send("{\"m_strFunction\":\"OnExternal_SimpleCommand\",\"m_strCommand\":\"INVITE_FRIEND\","
                + "\"m_strValue1\":\"Play with me\",\"m_strValue2\":\"ABC\"}");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent; its text must be value1, a blank line, then value2.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Play with me\n\nABC", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("SUCCESS", field(lastReply(), "RESULT"));
    }

    @Test
    public void anUnknownFunctionGetsNoReply() {
        // ExternalProcess is expected to write nothing for a function it does not know.
        send("{\"m_strFunction\":\"OnExternal_Unknown\"}");
        assertTrue(replies().isEmpty());
    }
}
