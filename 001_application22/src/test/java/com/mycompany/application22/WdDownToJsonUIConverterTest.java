package com.mycompany.application22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WdDownToJsonUIConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String convert(String input, String title, String page) throws IOException {
        File txt = folder.newFile("wddown.txt");
        Files.write(txt.toPath(), input.getBytes(Charset.defaultCharset()));
        File json = new File(folder.getRoot(), "jsonui.json");
        assertTrue(WdDownToJsonUIConverter.convert(txt.getPath(), json.getPath(),
                events().getPath(), title, page, ""));
        return read(json);
    }

    private File events() {
        return new File(folder.getRoot(), "click_events");
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
    }

    @Test
    public void convertsViewsStylesAndEvents() throws IOException {
        String json = convert("<View id=\"1\" did=\"0\" type=\"LinearLayout\">\n"
                + "<ppt>\nwidth=match\n\norientation=vertical\n</ppt>\n</View>\n"
                + "<View id=\"2\" did=\"1\" type=\"TextView\">\n<ppt>\ntext=\"Hi\"\n</ppt>\n"
                + "<eventItme type=\"clicki\">\ntoast(\"hi\")\n</eventItme>\n"
                + "<eventItme type=\"focuschange\">\nlog(1)\n</eventItme>\n</View>\n",
                "T", "p");
        assertEquals("{\n  \"title\": \"T\",\n  \"page\": \"p\",\n  \"statusColor\": \"#ffffff\",\n"
                + "  \"view\": [\n"
                + "    {\n      \"ViewName\": \"线性布局\",\n      \"style\": [\n"
                + "        \"width=match\",\n        \"orientation=vertical\"\n      ],\n"
                + "      \"id\": 1001,\n      \"did\": 1\n    },\n"
                + "    {\n      \"ViewName\": \"文本\",\n      \"style\": [\n        \"text=\\\"Hi\\\"\"\n      ],\n"
                + "      \"id\": 1002,\n      \"did\": 1001,\n"
                + "      \"onclick\": \"clicki_1002.tps\",\n"
                + "      \"onfocuschange\": \"focuschange_1002.tps\"\n    }\n  ]\n}", json);
        assertEquals("toast(\"hi\")", read(new File(events(), "clicki_1002.tps")));
        assertEquals("log(1)", read(new File(events(), "focuschange_1002.tps")));
    }

    @Test
    public void unknownViewAndEventTypesKeepTheirRawNames() throws IOException {
        String json = convert("<View id=\"3\" did=\"0\" type=\"FancyView\">\n<ppt>\na=1\n</ppt>\n"
                + "<eventItme type=\"longpress\">\nbuzz()\n</eventItme>\n</View>\n", "T", "p");
        assertTrue(json, json.contains("\"ViewName\": \"FancyView\""));
        assertTrue(json, json.contains("\"longpress\": \"longpress_1003.tps\""));
        assertEquals("buzz()", read(new File(events(), "longpress_1003.tps")));
    }

    @Test
    public void metadataComesFromCommentsThenFallbacks() throws IOException {
        String json = convert("<!-- title=Shop -->\n<!-- statusColor=#123456 -->\n", "", null);
        assertTrue(json, json.contains("\"title\": \"Shop\",\n  \"page\": \"home\",\n"
                + "  \"statusColor\": \"#123456\""));
        folder.delete();
        folder.create();
        json = convert("<!-- page=cart -->\n", null, "");
        assertTrue(json, json.contains("\"title\": \"首页\",\n  \"page\": \"cart\""));
    }

    @Test
    public void viewWithoutPptGetsAnEmptyStyle() throws IOException {
        String json = convert("<View id=\"1\" did=\"0\" type=\"LinearLayout\">\n</View>\n"
                + "<View id=\"2\" did=\"1\" type=\"TextView\">\n<ppt>\ntext=B\n</ppt>\n</View>\n", "T", "p");
        assertTrue(json, json.contains("\"ViewName\": \"线性布局\",\n      \"style\": [\n      ],"));
        assertTrue(json, json.contains("\"style\": [\n        \"text=B\"\n      ],\n      \"id\": 1002"));
        assertTrue(read(new File("log.txt")).contains("视图 1 缺少样式信息"));
    }

    @Test
    public void missingInputFileFailsAndIsLogged() throws IOException {
        File json = new File(folder.getRoot(), "jsonui.json");
        assertFalse(WdDownToJsonUIConverter.convert(new File(folder.getRoot(), "none.txt").getPath(),
                json.getPath(), events().getPath(), "T", "p", "#fff"));
        assertFalse(json.exists());
        assertTrue(read(new File("log.txt")).contains("[ERROR]"));
    }
}
