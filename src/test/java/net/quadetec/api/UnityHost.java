package net.quadetec.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The host example: does Unity's part, under Robolectric. It starts the activity, launched with
 * -Dlink when given, initialises the plug-in, feeds each line of the -Dmessages file to
 * ExternalProcess and prints each reply as it arrives. Surefire's default patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            intent.setData(Uri.parse(link));
        }
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, intent).create().get();
        ExternalInterface.Instance().Init(activity);

        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            ExternalInterface.Instance().ExternalProcess(line);
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> replies = ShadowLog.getLogsForTag(UnityPlayerActivity.REPLY_TAG);
            for (; printed < replies.size(); printed++) {
                System.out.println("< " + replies.get(printed).msg);
            }
        }
        ExternalInterface.Instance().onDestroy();
    }
}
