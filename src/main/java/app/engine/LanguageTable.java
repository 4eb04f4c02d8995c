package app.engine;

import android.content.res.AssetManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import timber.log.Timber;

/**
 * Holds the lang.xml plist as one code-to-text map per language, keyed by the lowercased language
 * name.
 */
public class LanguageTable {

    // namespace used when matching tags; null matches any namespace
    public final String defaultCode = null;

    public class Language {

        /**
         * Initializes the table.
         *
         * @param name name of key for the language
         * @param map  the map connecting code to translated text
         */
        public Language(String name, Map<String, String> map) {
            this.name = name;
            this.strings = map;
        }

        // name of language
        public final String name;

        // codename to language string
        public final Map<String, String> strings;
    }

    // maps lang code to language map
    public Map<String, Language> languageMap = new HashMap<>();

    /**
     * Initializes the language table and pre loads all available translations.
     *
     * @param assets access to assets of application
     */
    public LanguageTable(AssetManager assets) {

        // Any IOException, including a missing asset, leaves languageMap empty, and
        // Session.translate then returns codes unchanged.
        try {
            /*
                queries the lang.xml file when initializing
                an example of the xml to parse:
            *
            * <plist version="1.0">
            *   <dict>
            *       <key>english</key>
            *       <dict>
            *           <key>start_button</key>
            *           <string>Start</string>
            *           (some more items...)
            *       </dict>
            *       <key>korean</key>
            *       <dict>
            *           <key>start_button</key>
            *           <string>Value</string>
            *       </dict>
            *   </dict>
            * </plist>
            *
            * */
            InputStream stream = assets.open("lang.xml");

            try {
                // parses xml for the lang values
                XmlPullParser parser = Xml.newPullParser();
                // Namespace processing is off, so tag names are compared exactly as written.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the stream.
                parser.setInput(stream, null);
                // Skips leading whitespace so the parser sits on the root tag that parseLanguages
                // requires to be plist.
                parser.nextTag();

                int count = parseLanguages(parser);
                if (count == 0) {
                    Timber.w("language file has no language text", new Object[0]);
                }

            } catch (XmlPullParserException xppe) {
                // Languages added before the parse error are kept.
                Timber.d(xppe, "failed to parse language file", new Object[0]);

            } finally {
                // Runs after success or a parse error; an IOException from close reaches the outer
                // catch.
                stream.close();
            }

        } catch (IOException ioe) {
            Timber.d(ioe, "failed to open language file, using default code", new Object[0]);
        }
    }

    /**
     * Parses languages into memory.
     *
     * @param parser the xml parser
     * @return number of unique set of strings
     */
    public final int parseLanguages(XmlPullParser parser) throws IOException,
            XmlPullParserException {

        // requires plist structure for now and nothing else
        parser.require(XmlPullParser.START_TAG, defaultCode, "plist");

        // for each element in plist, ensures legal element
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // Children other than dict are skipped together with their whole subtree.
            if (!name.equalsIgnoreCase("dict")) {
                skipElement(parser);
                continue;
            }

            // asserts parser starts with key-array structure
            parser.require(XmlPullParser.START_TAG, defaultCode, "dict");
            while (parser.next() != XmlPullParser.END_TAG) {

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                // must start with key
                if (!parser.getName().equalsIgnoreCase("key")) {
                    skipElement(parser);
                    continue;
                }
                // reads name of translation set
                parser.require(XmlPullParser.START_TAG, defaultCode, "key");
                // Null for an empty key. In both cases the parser ends on the key end tag, so the
                // next require holds.
                String content = readText(parser);

                parser.require(XmlPullParser.END_TAG, defaultCode, "key");

                // moves to value to read next item
                while (parser.getEventType() != XmlPullParser.START_TAG) {
                    // Advances to the value element. nextTag throws on non-whitespace text in
                    // between.
                    parser.nextTag();
                }

                // gets the content
                if (content == null) {
                    skipElement(parser);
                    continue;
                }

                // skips all the elements that does not match translation language
                if ((content.compareToIgnoreCase("korean") != 0)
                        && (content.compareToIgnoreCase("english") != 0)
                        && (content.compareToIgnoreCase("chinese") != 0)) {

                    // Only korean, english and chinese are kept, compared case-insensitively.
                    // Stored keys are lowercased, so a repeated name replaces the earlier set.
                    skipElement(parser);
                    continue;
                }

                // begins parsing nested hash map
                Language lang = new Language(content, parseKeyValueMap(parser));

                // add content to the language map
                languageMap.put(content.toLowerCase(), lang);
            }

            // only the first dict element is read
            return languageMap.size();
        }

        // Reached when plist has no dict child.
        return 0;
    }

    /**
     * Parses the map structure of key value pairs.
     *
     * @return the map that was parsed from the xml file
     */
    private Map<String, String> parseKeyValueMap(XmlPullParser parser) throws
            IOException,
            XmlPullParserException {

        // Kept across iterations, so a pair is stored once both parts are read. A second key
        // before any string overwrites the first key.
        String key = null;
        String value = null;

        Map<String, String> map = new HashMap<>();

        // requires dict structure for now and nothing else
        parser.require(XmlPullParser.START_TAG, defaultCode, "dict");

        // for each element in dict, ensures legal element
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // checks for key
            if (parser.getName().equalsIgnoreCase("key")) {
                // readText leaves the parser on the end tag, so the string check below cannot
                // match the same element.
                key = readText(parser);
            }

            // checks for value
            if (parser.getName().equalsIgnoreCase("string")) {
                value = readText(parser);
            }

            // stores the pair once both key and value are read
            if ((key != null) && (value != null)) {

                // sets the value
                value = value.replace("\\n", "\n");
                // Before storing, each two-character sequence backslash-n becomes a line break,
                // e.g. Hello\nWorld turns into two lines. A repeated key keeps the later value.
                map.put(key, value);

                // key to fetch and set next
                key = null;
                value = null;
            }
        }

        return map;
    }

    /**
     * Reads text content from xml parser.
     *
     * @param parser the parser
     * @return string representation of consecutive text content
     */
    public final String readText(XmlPullParser parser) throws IOException,
            XmlPullParserException {

        // Null when the element has no text first, e.g. an empty string element or one starting
        // with a child tag.
        String result = null;

        // reads text
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();

            // walks to the end tag
            parser.nextTag();
        }

        return result;
    }

    /**
     * Must start on a START_TAG and returns on its matching END_TAG. depth counts nested open
     * tags, so inner elements are skipped whole.
     */
    public final void skipElement(XmlPullParser parser) throws
            XmlPullParserException,
            IOException {

        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
