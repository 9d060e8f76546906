/*
 * Bridges JSON text messages from Unity to Android services and sends JSON replies back.
 * ExternalProcess reads only m_strFunction to pick an OnExternal_* handler. That handler parses
 * the same text again into its own request class, does its work (billing, alarms, a share sheet, a
 * tracking bundle) and replies through UnitySendMessage to object "ExternalInterface", method
 * "OnExternalInterface". Each reply class sets m_strFunction in its constructor, so the receiver
 * can tell replies apart. Init must run first, because every handler uses the activity and the
 * Billing object it stores. Purchase and SKU results arrive later through the two listener fields,
 * not from the handler that started them.
 */
package net.quadetec.api;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExternalInterface {
    private static final String TAG = "Unity_ExternalInterface";
    /**
     * volatile makes the double-checked locking in Instance work: without it, a second thread
     * could see a non-null reference to an object that is not fully built.
     */
    private static  volatile  ExternalInterface _instance = null;
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    /**
     * One Gson instance parses every request into the nested request classes and serializes every
     * reply.
     */
    private Gson m_Gson = new Gson();
    /**
     * Set only by Init, and every reply and service lookup goes through it, so a handler called
     * before Init throws NullPointerException.
     */
    private UnityPlayerActivity m_hActivity = null;
    /**
     * Holds the login type of the most recent login request.
     */
    private String m_strLoginType = null;
    private boolean m_bUsePlayService = true;
    /**
     * Public so outside code can reach the same Billing object; it is created in Init.
     */
    public  Billing m_hBilling = null;

    private List<String> mPermissionNeeds = Arrays.asList(
            "public_profile"
    );

    public static ExternalInterface Instance()
    {
        // First check skips the lock once the instance exists; the second check inside the lock
        // stops two threads that both passed the first check from each creating one.
        if (_instance == null)
        {
            synchronized (ExternalInterface.class) {
                if (_instance == null)
                {
                    _instance = new ExternalInterface();
                }
            }
        }
        return _instance;
    }

    public  void Init(Activity hActivity)
    {
        // The activity passed in must be a UnityPlayerActivity, or the cast throws
        // ClassCastException.
        m_hActivity = (UnityPlayerActivity)hActivity;

        // The Billing object gets both listeners right away, so purchase and SKU callbacks have a
        // receiver from the start.
        m_hBilling = new Billing();
        SetIAPListener(m_hBilling);
    }

    public void ExternalProcess(String message)
    {
        // Parsed as the base type only to read m_strFunction; Gson skips the other fields, and the
        // full text is passed on for the handler to parse into its own type.
        InterfaceProtocol eInfo = m_Gson.fromJson(message, InterfaceProtocol.class);

        Log.e(TAG, "External Start : " + eInfo.m_strFunction);
        // A function name that matches no case gets no handler and no reply, only the two log
        // lines.
        switch (eInfo.m_strFunction)
        {
            case "OnExternal_Init":
                OnExternal_Init(message);
                break;

            case "OnExternal_Login":
                OnExternal_Login(message);
                break;

            case "OnExternal_StartIAP":
                OnExternal_StartIAP(message);
                break;

            case "OnExternal_UpdateItemList":
                OnExternal_UpdateItemList(message);
                break;

            case "OnExternal_SendTracking":
                OnExternal_SendTracking(message);
                break;

            case "OnExternal_SimpleCommand":
                OnExternal_SimpleCommand(message);
                break;

            case "OnExternal_LocalPush":
                OnExternal_LocalPush(message);
                break;

            case "OnExternal_AsyncNotify":
                OnExternal_AsyncNotify(message);
                break;

            case "OnExternal_ExternalEventHandler":
                OnExternal_ExternalEventHandler(message);
                break;
        }
        Log.e(TAG, "External Command : " + eInfo.m_strFunction);
    }

    public void OnAsyncNotifyResult(AsyncNotifyResult eData)
    {
        // Every result method serializes its object the same way and sends it to the same Unity
        // object and method; the receiver tells replies apart by m_strFunction.
        String strJson = m_Gson.toJson(eData);
        m_hActivity.UnitySendMessage("ExternalInterface", "OnExternalInterface", strJson);
    }

    public void OnExternal_AsyncNotify(String message)
    {
        AsyncNotifyInterface eInfo = m_Gson.fromJson(message, AsyncNotifyInterface.class);
        AsyncNotifyResult eData = new AsyncNotifyResult();
        eData.m_strErrorCode = "";
        eData.m_strErrorDesc = "";
        eData.RESULT = "SUCCESS";
        // No other work is done: the command comes back as m_strMode with RESULT SUCCESS and empty
        // error fields.
        eData.m_strMode = eInfo.m_strCommand;
        OnAsyncNotifyResult(eData);
    }

    public void OnInitResult(InitResult eData)
    {
        String strJson = m_Gson.toJson(eData);
        m_hActivity.UnitySendMessage("ExternalInterface", "OnExternalInterface", strJson);
    }

    public void OnExternal_Init(String message)
    {
        InitInterface eInfo = m_Gson.fromJson(message, InitInterface.class);
        InitResult    eData = new InitResult();
        eData.m_strErrorCode = "";
        eData.m_strErrorDesc = "";
        eData.RESULT = "SUCCESS";

        Log.d(TAG, "release/GOOGLE");

        String key = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
        // CheckInventory runs on the same Billing object right after it is given the key.
        m_hBilling.Init(m_hActivity, key);
        m_hBilling.CheckInventory();

        // Passes the request's command and public key on to the activity.
        m_hActivity.Init(eInfo.m_strCommand, eInfo.m_strPublicKey);
        eData.m_strStore = "GOOGLE";
        Log.d(TAG, "RELEASE GOOGLE MODE!");

        String strArch = System.getProperty("os.arch");
        Log.d(TAG, strArch);

        // The version is built from a fixed number and the CPU architecture; with os.arch
        // "aarch64" it becomes "1(aarch64-google-release)".
        eData.m_ClientVersion = String.valueOf(1) + "("+strArch+"-google-release)";
        // The invite code comes from the URI that launched the activity, or is empty when there is
        // none.
        eData.m_strInviteCode = GetInviteCode();
        Log.d(TAG, eData.m_strInviteCode);
        OnInitResult(eData);
        Log.d(TAG, "Send Init!");

    }

    private String GetInviteCode()
    {
        Uri data = m_hActivity.getIntent().getData();
        if (data != null)
        {
            if (data.getHost().equals("invite") && data.getScheme().equals("rabbit"))
            {
                return data.getPath();
            }
        }
        return "";
    }

    public void OnCreateNotifyChannel(String strID, String strName){
        // Notification channels exist only from Android O. Below that, this method does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)m_hActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses high importance and shows only private lock-screen content for notifications
            // posted to this channel.
            NotificationChannel channel = new NotificationChannel(strID, strName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Rabbit in the Moon Channel");
            channel.enableLights(true) ;
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel) ;
        }
    }

    public void OnLoginResult(LoginResultInterface eData)
    {
       String strJson = m_Gson.toJson(eData);
        m_hActivity.UnitySendMessage("ExternalInterface", "OnExternalInterface", strJson);
    }

    public void OnExternal_UpdateItemList(String message)
    {
        UpdateItemListInterface eInfo = m_Gson.fromJson(message, UpdateItemListInterface.class);

        // Replaces Billing's item list with the requested one outright; an empty list in the
        // request leaves Billing with an empty list.
        m_hBilling.m_ItemList = eInfo.m_ItemList;
        Log.d(TAG, "OnExternal_UpdateItemList");
        for (int i = 0; i < m_hBilling.m_ItemList.size(); i++)
        {
            System.out.println(m_hBilling.m_ItemList.get(i));
        }
        // Inventory is checked again so that the new item list is used.
        m_hBilling.CheckInventory();

        UpdateItemListResult eData = new UpdateItemListResult();
        eData.m_strErrorCode = "";
        eData.m_strErrorDesc = "";
        eData.RESULT = "SUCCESS";
        OnUpdateItemListResult(eData);
    }

    public void OnUpdateItemListResult(UpdateItemListResult eData)
    {
        String strJson = m_Gson.toJson(eData);
        Log.d(TAG, "Send OnUpdateItemListResult");
        m_hActivity.UnitySendMessage("ExternalInterface", "OnExternalInterface", strJson);
    }

    public void OnExternal_ExternalEventHandler(String message)
    {
        ExternalEventHandlerInterface eInfo = m_Gson.fromJson(message, ExternalEventHandlerInterface.class);
        ExternalEventHandlerResult eData = new ExternalEventHandlerResult();
        eData.m_strErrorCode = "";
        eData.m_strErrorDesc = "";
        eData.RESULT = "SUCCESS";
        // Echoes the requested event name back with SUCCESS; nothing else is done.
        eData.m_strEvent = eInfo.m_strEvent;
        OnExternalEventHandlerResult(eData);
    }

    public void OnExternalEventHandlerResult(ExternalEventHandlerResult eData)
    {
        String strJson = m_Gson.toJson(eData);
        m_hActivity.UnitySendMessage("ExternalInterface", "OnExternalInterface", strJson);
    }

    public void OnExternal_SendTracking(String message)
    {
        SendTrackingInterface eInfo = m_Gson.fromJson(message, SendTrackingInterface.class);

        Bundle params = new Bundle();

        // m_Type, m_Data and m_IsNumber are parallel lists read at the same index, and m_Type sets
        // the count, so a shorter m_Data or m_IsNumber throws IndexOutOfBoundsException. With
        // types ["level","name"], data ["5","bob"] and flags ["Y","N"], the bundle gets long
        // level=5 and string name="bob".
        for (int i = 0; i < eInfo.m_Type.size(); i++)
        {
            String strType = eInfo.m_Type.get(i);
            String strData = eInfo.m_Data.get(i);
            if (eInfo.m_IsNumber.get(i).equals("Y"))
            {
                // The text must parse as a long, or NumberFormatException is thrown.
                params.putLong(strType, Long.parseLong(strData));
            } else
            {
                // Any flag other than "Y", including "y" or "", stores the value as a string; a
                // repeated key keeps the later value.
                params.putString(strType, strData);
            }

            Log.d(TAG, "Add Event:"+strType+"="+strData);
        }

        Log.d(TAG, eInfo.m_strEvent);

        SendTrackingResult eData = new SendTrackingResult();
        eData.m_strErrorCode = "";
        eData.m_strErrorDesc = "";
        eData.RESULT = "SUCCESS";
        OnSendTrackingResult(eData);
    }

    public void OnSendTrackingResult(SendTrackingResult eData)
    {
        String strJson = m_Gson.toJson(eData);
        m_hActivity.UnitySendMessage("ExternalInterface", "OnExternalInterface", strJson);
    }

    public void OnExternal_SimpleCommand(String message)
    {
        SimpleCommandInterface eInfo = m_Gson.fromJson(message, SimpleCommandInterface.class);

        Log.d(TAG, eInfo.m_strCommand);

        // Unknown commands do nothing, and the SUCCESS reply below is sent whatever the command
        // did.
        switch(eInfo.m_strCommand)
        {

            case "START_CONSUME":
                if (m_hBilling != null)
                {
                    // m_strValue1 names what Billing should consume.
                    m_hBilling.StartConsume(eInfo.m_strValue1);
                }
                break;
            case "CHECK_PURCHASE":
                if (m_hBilling != null)
                {
                    m_hBilling.CheckAndQueryPurchaseHistory(false);
                }
                break;
            case "LOGOUT":
                Logout();
                break;
            case "INVITE_FRIEND":
                // m_strValue1 is the share text and m_strValue2 the token appended to it.
                InviteFriend(eInfo.m_strValue1, eInfo.m_strValue2);
                break;
        }

        SimpleCommandResult eData = new SimpleCommandResult();
        eData.m_strErrorCode = "";
        eData.m_strErrorDesc = "";
        eData.RESULT = "SUCCESS";
        OnSimpleCommandResult(eData);
    }

    private void InviteFriend(String strMessage, String strToken)
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Text and token are joined by a blank line: "Join me" and "X1" become "Join me\n\nX1".
        sendIntent.putExtra(Intent.EXTRA_TEXT, strMessage+"\n\n"+strToken);
        // The chooser lets the user pick which app receives the plain-text share.
        Intent shareIntent = Intent.createChooser(sendIntent, "Rabbit in the Moon");
        m_hActivity.startActivity(shareIntent);
    }

    private void Logout()
    {
        // Both sign-out routines run in a fixed order, Google first.
        Google_SignOut();
        Facebook_SignOut();
    }

    public void OnSimpleCommandResult(SimpleCommandResult eData)
    {
        String strJson = m_Gson.toJson(eData);
        m_hActivity.UnitySendMessage("ExternalInterface", "OnExternalInterface", strJson);
    }

    /**
     * An inner (non-static) class, so it needs an enclosing instance; CreateLocalPushParam lets
     * outside code make one. With the default m_nSet of 1 the push is scheduled rather than
     * cancelled.
     */
    public class LocalPushParam
    {
        public int m_nSet = 1;
        public int m_nDelay = 0;
        public String m_strID = "";
        public String m_strTitle = "";
        public String m_strDesc = "";
        public String m_strType = "";
    };

    public LocalPushParam CreateLocalPushParam()
    {
        return new LocalPushParam();
    }

    public void OnExternal_LocalPush(String message)
    {
        LocalPushInterface eInfo = m_Gson.fromJson(message, LocalPushInterface.class);

        LocalPushParam param = CreateLocalPushParam();

        // m_strSet and m_strDelay must be decimal integers; the default empty string throws
        // NumberFormatException here, before anything is scheduled or replied.
        param.m_nSet = Integer.parseInt(eInfo.m_strSet);
        param.m_strID = eInfo.m_strID;
        param.m_nDelay = Integer.parseInt(eInfo.m_strDelay);
        param.m_strTitle = eInfo.m_strTitle;
        param.m_strDesc = eInfo.m_strDesc;
        param.m_strType =eInfo.m_strType;

        // The push is set or cancelled before the SUCCESS reply is built.
        SetDelayTime(param);

        Log.d(TAG, "PUSH SETTING3");
        LocalPushResult eData = new LocalPushResult();
        eData.m_strErrorCode = "";
        eData.m_strErrorDesc = "";
        eData.RESULT = "SUCCESS";

        OnLocalPushResult(eData);
    }

    /**
     * m_nSet 0 cancels the pending push of m_strID; otherwise the push is shown m_nDelay seconds
     * from now by LocalPushReceiver, replacing any pending push of the same m_strID.
     */
    public void SetDelayTime(LocalPushParam param){
        Intent intent = new Intent(m_hActivity, LocalPushReceiver.class);
        // The ID in the data makes one PendingIntent per push ID; extras do not tell them apart.
        intent.setData(Uri.fromParts("push", param.m_strID, null));
        intent.putExtra(LocalPushReceiver.EXTRA_ID, param.m_strID);
        intent.putExtra(LocalPushReceiver.EXTRA_TITLE, param.m_strTitle);
        intent.putExtra(LocalPushReceiver.EXTRA_DESC, param.m_strDesc);
        // Every push uses request code 0, so only the data URI keeps them apart.
        // FLAG_UPDATE_CURRENT puts the new title and description into an existing PendingIntent,
        // and FLAG_IMMUTABLE sets the mutability that newer Android versions require.
        PendingIntent pending = PendingIntent.getBroadcast(m_hActivity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager)m_hActivity.getSystemService(Context.ALARM_SERVICE);
        if (param.m_nSet == 0)
        {
            // Cancelling both the alarm and the PendingIntent removes the scheduled push and the
            // intent itself.
            alarmManager.cancel(pending);
            pending.cancel();
            return;
        }
        // The 1000L makes the multiplication long, so large delays cannot overflow int; a delay of
        // 3600 gives 3,600,000 ms from now. RTC_WAKEUP wakes the device, and set lets the system
        // shift the exact time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + param.m_nDelay * 1000L, pending);
    }

    public void OnLocalPushResult(LocalPushResult eData)
    {
        String strJson = m_Gson.toJson(eData);
        m_hActivity.UnitySendMessage("ExternalInterface", "OnExternalInterface", strJson);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the codes; the sign-in request code gets one extra log line and nothing else.
        Log.d(TAG, "ActivityResult" + Integer.toString(requestCode) + "/" + Integer.toString(resultCode));
        if (requestCode == RC_SIGN_IN) {
            Log.d(TAG, "StartResult");
        }
    }

    private void Facebook_SignOut()
    {
    }

    private void Google_SignOut()
    {
    }

    private void ShowAchievements()
    {
    }

    /**
     * Success and failure both reply with StartIAPResult, which has no RESULT field; success
     * leaves the error fields empty, and failure fills them from Billing.
     */
    public Billing.BillingEventListener m_BillingEventListener = new Billing.BillingEventListener() {
        @Override
        public void onBillingComplete(String strSKU, String strBillingInfo) {
            Log.d(TAG, "onBillingComplete");

            StartIAPResult eData = new StartIAPResult();

            eData.m_strErrorCode = "";
            eData.m_strErrorDesc = "";

            // The SKU and the billing info string are passed on unchanged for the Unity side to
            // handle.
            eData.m_strSKU = strSKU;
            eData.m_strBillingInfo = strBillingInfo;
            OnStartIAPResult(eData);
        }

        @Override
        public void onBillingFail(String strErrorCode, String strErrorDesc) {
            Log.d(TAG, "onBillingFail");
            StartIAPResult eData = new StartIAPResult();

            eData.m_strErrorCode = strErrorCode;
            eData.m_strErrorDesc = strErrorDesc;

            OnStartIAPResult(eData);
        }
    };

    public void onDestroy()
    {
        // Requires Init to have run, since m_hBilling is null until then.
        m_hBilling.Destroy();
    }

    public void SetIAPListener(Billing hBilling)
    {
        Log.d(TAG, "SetIAPListener");
        // Field initializers run when the object is constructed, before Init can be called, so
        // both listeners are non-null here even though m_BillingSKUListener is declared later.
        hBilling.OnBillingEvent(m_BillingEventListener, m_BillingSKUListener);
    }

    public void OnExternal_StartIAP(String message)
    {
        StartIAPInterface eInfo = m_Gson.fromJson(message, StartIAPInterface.class);

        // Only starts the purchase; the reply comes later through m_BillingEventListener, and
        // nothing is sent from here.
        m_hBilling.Start(eInfo.m_strSKU);
    }

    public void OnStartIAPResult(StartIAPResult eData)
    {
        String strJson = m_Gson.toJson(eData);
        m_hActivity.UnitySendMessage("ExternalInterface", "OnExternalInterface", strJson);
    }

    /**
     * Base of every request and reply: requests keep the incoming function name, and each reply
     * class overwrites it with its own name in the constructor.
     */
    class InterfaceProtocol
    {
        public String m_strFunction = "";
        public String m_strErrorCode = "";  //비어 있으면 NO ERROR
        public String m_strErrorDesc = "";  //비어 있으면 NO ERROR
    };

    class LoginInterface extends InterfaceProtocol
    {
        public String m_strLoginType = "";
        public String m_strAutoLogin = "";
        public String m_strLogout = "";
    };

    class LoginResultInterface extends InterfaceProtocol
    {
        /**
         * RESULT is "SUCCESS" or "FAIL" in the replies this class builds.
         */
        public String RESULT = "";
        public String m_strLoginType = "";
        public String m_strID = "";
        public String m_strTokenID = "";
        public String m_strNickName = "";    //NICK NAME
        public String m_strProfile = "";     //PROFILE URL

        public LoginResultInterface()
        {
            m_strFunction = "OnLoginResult";
        }
    };

    class InitInterface extends InterfaceProtocol
    {
        public String m_strCommand = "";
        public String m_strPush = "";
        public String m_strPublicKey = "";
        public String m_strDevMode = "";
        public String m_strLanguage = "";
    };

    class InitResult extends InterfaceProtocol
    {
        public String RESULT = "";
        public String m_strStore = "";
        public String m_PushToken = "";
        public String m_ClientVersion = "";
        public String m_strMode = "";
        /**
         * Empty unless the launch URI matched the invite scheme and host.
         */
        public String m_strInviteCode = ""; //INVITE CODE

        public InitResult()
        {
            m_strFunction = "OnInitResult";
        }
    };

    class AsyncNotifyInterface extends InterfaceProtocol
    {
        public String m_strCommand = "";
    };

    class AsyncNotifyResult extends InterfaceProtocol
    {
        public String RESULT = "";
        public String m_strMode = "";
        /**
         * Never set by OnExternal_AsyncNotify, so it is sent as an empty string.
         */
        public String m_strResult = "";
        public AsyncNotifyResult()
        {
            m_strFunction = "OnAsyncNotifyResult";
        }
    };

    class UpdateItemListInterface extends InterfaceProtocol
    {
        /**
         * Gson replaces this default with the request's list, or leaves it empty when the field is
         * missing.
         */
        public List<String> m_ItemList = new ArrayList<String>();
    };

    class UpdateItemListResult extends InterfaceProtocol
    {
        public String RESULT = "";
        public UpdateItemListResult()
        {
            m_strFunction = "OnUpdateItemListResult";
        }
    };

    class StartIAPInterface extends InterfaceProtocol
    {
        public String m_strSKU = "";
        public String m_strPayload = "";
    };

    class StartIAPResult extends InterfaceProtocol
    {
        public String m_strSKU = "";
        public String m_strBillingInfo = "";
        public StartIAPResult()
        {
            m_strFunction = "OnStartIAPResult";
        }
    };

    class SendTrackingInterface extends InterfaceProtocol
    {
        public String m_strEvent = "";
        public List<String> m_Type = new ArrayList<String>();
        public List<String> m_Data = new ArrayList<String>();
        public List<String> m_IsNumber = new ArrayList<String>();
    };

    class SendTrackingResult extends InterfaceProtocol
    {
        public String RESULT = "";
        public SendTrackingResult()
        {
            m_strFunction = "OnSendTrackingResult";
        }
    };

    class SimpleCommandInterface extends InterfaceProtocol
    {
        public String m_strCommand = "";
        public String m_strValue1 = "";
        public String m_strValue2 = "";
    };

    class SimpleCommandResult extends InterfaceProtocol
    {
        public String RESULT = "";
        public SimpleCommandResult()
        {
            m_strFunction = "OnSimpleCommandResult";
        }
    };

    class LocalPushInterface extends InterfaceProtocol
    {
        public String m_strSet = "";
        public String m_strDelay = "";
        public String m_strID = "";
        public String m_strTitle = "";
        public String m_strDesc = "";
        public String m_strType = "";
    };

    class LocalPushResult extends InterfaceProtocol
    {
        public String RESULT = "";
        public LocalPushResult()
        {
            m_strFunction = "OnLocalPushResult";
        }
    };


    class ExternalEventHandlerInterface extends InterfaceProtocol
    {
        public String m_strEvent = "";
    };

    class ExternalEventHandlerResult extends InterfaceProtocol
    {
        public String RESULT = "";
        /**
         * Left empty by OnExternal_ExternalEventHandler; only the event name is filled in.
         */
        public String m_strValue = "";
        public String m_strEvent = "";
        public ExternalEventHandlerResult()
        {
            m_strFunction = "OnExternalEventHandlerResult";
        }
    };


            //SKU 스트링을 받으면.
    public Billing.BillingSKUListener m_BillingSKUListener = new Billing.BillingSKUListener() {
        @Override
        public void onBillingSKUComplete(String strSKU, String strTitle, String strPrice) {
            // Each SKU's details go to Unity as a separate OnSkuDetailsResult message with empty
            // error fields.
            Log.d(TAG, strTitle+"/"+strPrice);
            SkuDetailsResult eData = new SkuDetailsResult();
            eData.m_strSKU = strSKU;
            eData.m_strTitle = strTitle;
            eData.m_strPrice = strPrice;

            OnSkuDetailsResult(eData);
        }
    };

    /**
     * Like StartIAPResult, it has no RESULT field, and the error fields are always empty.
     */
    class SkuDetailsResult extends InterfaceProtocol
    {
        public String m_strSKU = "";
        public String m_strTitle = "";
        public String m_strPrice = "";

        public SkuDetailsResult()
        {
            m_strFunction = "OnSkuDetailsResult";
        }
    };

    /** This build has no sign-in service, so every login fails with that reason. */
    public void OnExternal_Login(String message)
    {
        LoginInterface eInfo = m_Gson.fromJson(message, LoginInterface.class);
        // The requested type is stored even though the request always fails.
        m_strLoginType = eInfo.m_strLoginType;

        LoginResultInterface eData = new LoginResultInterface();
        eData.RESULT = "FAIL";
        eData.m_strLoginType = m_strLoginType;
        eData.m_strErrorCode = "NO_SIGN_IN_SERVICE";
        // Login type "GUEST" gives "No sign-in service is available for login type GUEST."; a
        // missing type shows as "null".
        eData.m_strErrorDesc = "No sign-in service is available for login type " + m_strLoginType + ".";
        OnLoginResult(eData);
    }

    public void OnSkuDetailsResult(SkuDetailsResult eData)
    {
        String strJson = m_Gson.toJson(eData);
        m_hActivity.UnitySendMessage("ExternalInterface", "OnExternalInterface", strJson);
    }

}
