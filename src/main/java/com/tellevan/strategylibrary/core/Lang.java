/*
 * Resolves UI strings from Android-style strings.xml files read off storage instead of packaged
 * resources. On the first lookup it builds one static key-to-text map by layering several files,
 * with later files overwriting earlier keys. Lookups then unescape the stored text or fall back to
 * a backup or a "missing:" marker. XmlStringContentHandler is the SAX handler that turns each file
 * into a map.
 */
package com.tellevan.strategylibrary.core;

import android.util.Log;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public  class Lang {

    private static final boolean SWITCH_CUSTOM_LANG_HANDLING = true;

    /**
     * Filled from Defines.getLocaleToUse only while the dictionary is first built; changing it
     * afterwards does not reload any text.
     */
    public static String selectedLang = "";
    /**
     * Stays null until the first getString(String, String) call, then holds the merged text of
     * every loaded file for the rest of the process.
     */
    private static HashMap<String,String> _dictionary;

    public static String getString(int id){
        return getString(id,null);
    }

    /**
     * The resource id is mapped to its entry name, so R.string.foo is looked up as "foo" in the
     * file dictionary. When format is given it fills the text's first format specifier.
     */
    public static String getString(int id,String format){
        String shouldBeKeyName = ZTSApplication.getContext().getResources().getResourceEntryName(id);
        String original = getString(shouldBeKeyName);
        return format!=null?String.format(original, format):original;
    }

    public static String getString(String code){
        return getString(code,null);
    }

    /**
     * The load order sets priority, because putAll lets later files overwrite: base core strings,
     * then core untranslated strings, then core locale strings, then app base and untranslated
     * files, then app locale strings. For example, selectedLang "de" gives the suffix "-de" and
     * reads "core/values-de/strings.xml" and "values-de/strings.xml".
     */
    public static String getString(String code, String backup){

            if(_dictionary == null)
            {
                selectedLang = Defines.getLocaleToUse(); //lang to use in translation
                Log.e("parsexml","dict load start");

                String path = Defines.fileTexts;
                _dictionary = new HashMap<>();
                //always US/EN lang as main backup

                boolean notEnglish = !ZTSPacket.isStrEmpty(selectedLang);
                String path_suffix = "";
                if(notEnglish) {
                    path_suffix = "-" + selectedLang;
                }
                fillDictinaryFromXML(path+"core/values/strings.xml");
                fillDictinaryFromXML(path+"core/values/strings_dont_translate.xml");
                if(notEnglish) {
                    fillDictinaryFromXML(path + "core/values" + path_suffix + "/strings.xml");
                }
                fillDictinaryFromXML(path+"values/strings.xml");
                fillDictinaryFromXML(path + "values/do_not_translate_strings.xml");
                fillDictinaryFromXML(path + "values/strings_dont_translate.xml");
                Log.e("parsexml","dict load end");
                if(notEnglish)
                {
                    //insert new values and overwrite(update) existing
                    fillDictinaryFromXML(path + "values" + path_suffix + "/strings.xml");

                    Log.e("parsexml","dict load end");
                }
            }
            if(_dictionary.containsKey(code))
            {
                String rtVal = _dictionary.get(code);
                // Stored text keeps XML-style escapes, so the escaped newline, apostrophe and
                // double quote are turned back into real characters on every read.
                rtVal = rtVal.replace("\\n","\n");
                rtVal = rtVal.replace("\\'","'");
                rtVal = rtVal.replace("\\\"","\"");
                return rtVal;
            }
            else
            {
                if(!ZTSPacket.isStrEmpty(backup))
                {
                    return backup;
                }
                // Without a usable backup the result names the key, so a missing translation shows
                // up visibly in the UI rather than failing.
                return "missing:"+code;

            }
    }

    /**
     * Each file is parsed into its own map first. An unreadable or empty file only logs and leaves
     * the dictionary unchanged.
     */
    private static void fillDictinaryFromXML(String path)
    {
        Lang.XmlStringContentHandler parser = new Lang.XmlStringContentHandler();
        Tools.xmlReadFromFile(path, null, parser);
        HashMap<String,String> readed = parser.getParsedData();
        if(readed.size() != 0) {
            Log.e("parsexml", "dict adding overwriting size:" + readed.size());
            _dictionary.putAll(readed);
        }
        else
        {
            Log.e("parsexml", "parsed data empty: "+path);
        }

    }



    /**
     * Collects the text of each string element under the key taken in startElement. Text is
     * buffered across characters callbacks, which SAX may split.
     */
    public static class XmlStringContentHandler extends DefaultHandler {

        private static final String LOG_TAG = "XmlContentHandler";

        private HashMap<String,String> mDictionary;
        private StringBuilder mStringBuilder;
        private String lastTagName = "";

        public XmlStringContentHandler() {
            mStringBuilder = new StringBuilder();
            mDictionary = new HashMap<>();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            this.mStringBuilder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equals("string")) {
                String text = this.mStringBuilder.toString().trim();
                this.mDictionary.put(lastTagName,text);
            }
            // cleanup
            this.mStringBuilder.setLength(0);
        }

        public  HashMap<String,String>  getParsedData() {
            return this.mDictionary;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // if this is a <string> tag, use the first attribute as
            // the name of the dictionary key
            if (localName.equals("string")) {
                // Only the first attribute is examined. If it is not "name", the entry is stored
                // under an "errnotname:" key instead of being dropped.
                if(ZTSPacket.cmpString(attributes.getLocalName(0),"name")) {
                    lastTagName = attributes.getValue(0);
                }
                else
                {
                    lastTagName = "errnotname:"+attributes.getLocalName(0);
                }

            }

        }

    }

}
