/*
 * Robolectric tests for MainActivity's read-aloud bridge: readiness and error messages, speaking
 * whole texts and single words, rate and pitch, and opening speech settings and store pages.
 * Robolectric's ShadowTextToSpeech supplies the engine. init() must deliver the init status by
 * hand, and engine() registers an installed default engine. Page-side callbacks are observed
 * through AppHarness.await.
 */
package com.quavevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    static JSONArray onTts() throws Exception {
        // Gives the values of the next window.onTTS call as a JSON array, e.g. ["start","p1"].
        return AppHarness.await("window.onTTS && window.onTTS");
    }

    /** 影子引擎不会自己回调初始化结果。 */
    static TextToSpeech init(int status) {
        // The most recently created engine, which is the one the activity just built.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(status);
        return tts;
    }

    /** 装一个语音引擎(声明 TTS_SERVICE 的服务),设成默认。 */
    static void engine() {
        ComponentName c = new ComponentName("com.google.android.tts", "com.google.android.tts.Engine");
        // The engine counts as installed only when a service answers INTENT_ACTION_TTS_SERVICE
        // with the default category. The secure setting then names its package as the default.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(c);
        IntentFilter f = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(c, f);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Secure.TTS_DEFAULT_SYNTH, c.getPackageName());
    }

    @Test
    public void readsAloudWithEnglishVoice() throws Exception {
        // Declares US English available, so the activity can set Locale.US.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        engine();
        MainActivity a = AppHarness.launch(null);
        AppHarness.call(a, "ttsSpeak", "Too early");
        // Before onInit, speaking is refused and the reason arrives as the second value of onTTS.
        assertEquals("语音引擎还没准备好，稍等一下再点", onTts().getString(1));

        TextToSpeech tts = init(TextToSpeech.SUCCESS);
        assertEquals("ok", AppHarness.call(a, "ttsStatus"));
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        AppHarness.call(a, "ttsSpeak", "Call me Ishmael.");
        assertEquals("Call me Ishmael.", shadowOf(tts).getLastSpokenText());
        // Each utterance reports start and then done with its id, here p1 for the first speak.
        assertEquals("[\"start\",\"p1\"]", onTts().toString());
        assertEquals("[\"done\",\"p1\"]", onTts().toString());
        AppHarness.call(a, "ttsSayWord", "whale");
        assertEquals("whale", shadowOf(tts).getLastSpokenText());

        // TextToSpeech keeps rate and pitch in mParams multiplied by 100, so 200 and 50 mean 2.0
        // and 0.5. The app therefore narrows 3 and 0.1 into that range before passing them on.
        AppHarness.call(a, "ttsSetVoice", 3f, 0.1f);
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(200, params.getInt("rate"));
        assertEquals(50, params.getInt("pitch"));
        JSONObject info = new JSONObject((String) AppHarness.call(a, "ttsVoiceInfo"));
        assertEquals("com.google.android.tts", info.getString("engine"));
        // The voice is given as a language tag, en-US for Locale.US.
        assertEquals("en-US", info.getString("voice"));
        assertTrue(info.getBoolean("ready"));
    }

    @Test
    public void reportsMissingEngineOrVoice() throws Exception {
        MainActivity a = AppHarness.launch(null);
        // With no engine registered and a failed init, the status and an onTTS error both report
        // the missing engine.
        init(TextToSpeech.ERROR);
        assertEquals("手机上没有安装任何语音引擎", AppHarness.call(a, "ttsStatus"));
        assertEquals("[\"error\",\"手机上没有安装任何语音引擎\"]", onTts().toString());

        engine();
        a = AppHarness.launch(null);
        // An engine exists, but this test declares no English availability, so init succeeds and
        // the status reports the missing English voice.
        init(TextToSpeech.SUCCESS);
        assertEquals("语音引擎里没有英文语音包", AppHarness.call(a, "ttsStatus"));
    }

    @Test
    public void settingsThenResumeRebindsEngine() throws Exception {
        MainActivity a = AppHarness.launch(null);
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        AppHarness.call(a, "ttsOpenSettings");
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        // After the settings call, pausing and resuming leave a new engine in place and the old
        // one shut down.
        a.onPause();
        a.onResume();
        assertNotSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(shadowOf(first).isShutdown());

        shadowOf(a.getApplication()).checkActivities(true);
        AppHarness.call(a, "ttsOpenSettings");
        // With activity checking on, nothing resolves the settings action, so a toast points the
        // user to system settings.
        assertEquals("打不开语音设置，请到系统设置里搜索「语音」", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storePages() throws Exception {
        MainActivity a = AppHarness.launch(null);
        AppHarness.call(a, "openTtsStore");
        // Without the com.android.vending package installed, the page is told "fail".
        assertEquals("fail", AppHarness.await("window.__ttsPackResult && window.__ttsPackResult").getString(0));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(a.getPackageManager()).installPackage(store);
        AppHarness.call(a, "openTtsStore");
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.vending", play.getPackage());
        // Once that package is present, the intent is pinned to it, and its data carries the
        // engine package as id.
        assertEquals("com.google.android.tts", play.getData().getQueryParameter("id"));

        AppHarness.call(a, "openStore", "com.google.android.tts");
        assertEquals("market://details?id=com.google.android.tts", shadowOf(a).getNextStartedActivity().getDataString());
        AppHarness.call(a, "openStore", "x\"); alert(1");
        // An id containing quotes, a parenthesis and spaces starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(a.getApplication()).checkActivities(true);
        AppHarness.call(a, "openStore", "com.google.android.tts");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.apkmirror.com/apk/google-inc/google-speech-services/", web.getStringExtra("url"));
    }
}
