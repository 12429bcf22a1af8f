/*
 * Checks XmlTagParser's tag lookups on one request that holds a padded tag, a repeated tag and no
 * third tag.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmlTagParserTest {

    @Test
    public void readsTheNthTagOfAnExportRequest() {
        XmlTagParser parser = new XmlTagParser();
        // The expected values set the rules: content is trimmed (" 1 " gives "1"), index 2 picks
        // the second xml_02, and an absent tag yields an empty string.
        String request = "<xml_01> 1 </xml_01><xml_02>a</xml_02><xml_02>b</xml_02>";
        assertEquals("1", parser.getTagContent(request, "xml_01"));
        assertEquals("b", parser.extractTagContent(request, "xml_02", 2));
        assertEquals("", parser.extractTagContent(request, "xml_03", 1));
        assertEquals(2, parser.countTags(request, "xml_02"));
    }
}
