/*
 * Checks how the app picks and fills in its texts. A launch on a Korean-qualified device shows the
 * Korean homepage label. Session.translate chooses by the language that ServerConfig gives, falls
 * back to English, replaces placeholders, and returns the key itself when it has no text or no
 * table. LanguageTable.parseLanguages takes only known languages, and only from the first dict of
 * a plist.
 */
package com.jalvalio.ntwomon;

import static org.junit.Assert.*;

import android.util.Xml;
import android.widget.TextView;

import app.engine.LanguageTable;
import app.engine.Session;
import app.engine.config.ServerConfig;

import com.jalvalio.ntwomon.huawei.R;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    @Test
    @Config(qualifiers = "ko")
    public void koreanDeviceShowsKoreanTexts() throws Exception {
        // The settings are written before launch because the next ServerConfig reads
        // override.json. With no listener and no account, the network check and silent sign-in
        // both fail.
        TestSupport.writeOverride(TestSupport.offline());
        TestSupport.signOut();
        ActivityController<MainActivity> controller = TestSupport.launch();
        assertEquals("홈페이지", ((TextView) controller.get().findViewById(R.id.buttonTextHomepage)).getText().toString());
        TestSupport.close(controller);
    }

    @Test
    public void languageChoiceFallbackAndReplacement() {
        Session.languages = new LanguageTable(TestSupport.app().getAssets());
        String[][] cases = {{"zh", "主页"}, {"fr", "Homepage"}};
        for (String[] c : cases) {
            // A new ServerConfig is built after each qualifier change because Session.display
            // decides the language. "fr" comes back with the English text, so it falls back.
            RuntimeEnvironment.setQualifiers(c[0]);
            Session.display = new ServerConfig(TestSupport.app());
            assertEquals(c[1], Session.translate("S0050"));
        }
        // The last qualifier set was "fr", so the English text is used, with "([ARCHIVED_PATH])"
        // replaced by "Download/a.zip".
        assertEquals("Logs archived to Download/a.zip", Session.translate("S9901", "([ARCHIVED_PATH])", "Download/a.zip"));
        assertEquals("S0000", Session.translate("S0000"));
        Session.languages = null;
        assertEquals("S0050", Session.translate("S0050"));
    }

    @Test
    public void tableKeepsKnownLanguagesOfFirstDict() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Traced through the parse: the array is skipped. In the first dict, "English" is kept
        // under the key "english" with its name unchanged, and "\\n" in the source becomes a
        // newline. The second B replaces the first, german and the empty key are dropped, and
        // korean is kept. The later dict holding chinese is never read.
        parser.setInput(new StringReader("<plist><array><dict/></array><dict>"
                + "<key>English</key><dict><key>A</key><string>one\\ntwo</string><key>B</key><string>x</string>"
                + "<key>B</key><string>y</string></dict>"
                + "<key>german</key><dict><key>A</key><string>eins</string></dict>"
                + "<key/><dict><key>A</key><string>z</string></dict>"
                + "<key>korean</key><dict><key>A</key><string>k</string></dict>"
                + "</dict><dict><key>chinese</key><dict/></dict></plist>"));
        parser.nextTag();
        LanguageTable table = new LanguageTable(TestSupport.app().getAssets());
        // The constructor has already filled languageMap from the assets; clearing it leaves only
        // what this parse adds.
        table.languageMap.clear();
        // The returned count is the number of languages kept, here english and korean.
        assertEquals(2, table.parseLanguages(parser));
        LanguageTable.Language english = table.languageMap.get("english");
        assertEquals("English", english.name);
        assertEquals("one\ntwo", english.strings.get("A"));
        assertEquals("y", english.strings.get("B"));
        assertEquals("k", table.languageMap.get("korean").strings.get("A"));
        assertEquals(2, table.languageMap.size());
    }
}
