/*
 * Converts a text layout description into a JSON UI file plus one event-script file per view
 * event. convert is the only entry point: it reads the whole input, parseViews and
 * extractAllEvents scan the same text separately with regular expressions, and the results are
 * joined by the view's id string. The per-view maps it builds are serialized by writeJsonFile by
 * hand. The static logWriter is opened at the start of convert and closed in its finally block,
 * and all logging methods write to it while it is open.
 */
package com.mycompany.application22;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WdDownToJsonUIConverter {

    /**
     * Maps an input type attribute to the ViewName written to JSON; the lookup is exact and
     * case-sensitive, and a type not found here is written unchanged.
     */
    private static final Map<String, String> VIEW_TYPE_MAP;
    /**
     * Maps an event tag's type to the JSON key under which its file name is stored; some types map
     * to themselves, and unknown types are used raw as the key.
     */
    private static final Map<String, String> EVENT_PREFIX_MAP;
    /**
     * Shared by every logging method; it is replaced on each convert call, so log.txt holds only
     * the latest run.
     */
    private static PrintWriter logWriter;

    static {
        VIEW_TYPE_MAP = createViewTypeMap();
        EVENT_PREFIX_MAP = createEventPrefixMap();
    }

    private static Map<String, String> createViewTypeMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("LinearLayout", "线性布局");
        map.put("TextView", "文本");
        map.put("CardView", "卡片");
        map.put("ImageView", "图像");
        map.put("GridView", "网格视图");
        map.put("RelativeLayout", "相对布局");
        map.put("Button", "按钮");
        map.put("imageButton", "图像按钮");
        map.put("EditText", "编辑框");
        map.put("ListView", "列表");
        map.put("WebView", "浏览器");
        map.put("VideoView", "视频");
        map.put("GifView", "动态图");
        map.put("RoundImageView", "圆形图");
        map.put("ScrollView", "滚动");
        map.put("HorizontalScrollView", "水平滚动");
        map.put("ViewPager", "滑动窗体");
        map.put("RecyclerView", "v7列表");
        map.put("NestedScrollView", "嵌套滚动");
        map.put("CoordinatorLayout", "协调性布局");
        map.put("AppBarLayout", "应用栏布局");
        map.put("CollapsingToolbarLayout", "折叠工具栏布局");
        map.put("RadioGroup", "单选布局");
        map.put("RadioButton", "单选项");
        map.put("CheckBox", "多选");
        map.put("Spinner", "下拉菜单");
        map.put("RatingBar", "评分");
        map.put("SeekBar", "拖动条");
        map.put("ProgressBar", "进度条");
        map.put("DrawerLayout", "侧滑窗体");
        map.put("SwipeRefreshLayout", "下拉刷新");
        map.put("SwitchCompat", "开关");
        map.put("TextInputLayout", "文本输入布局");
        map.put("Toolbar", "工具栏布局");
        return map;
    }

    private static Map<String, String> createEventPrefixMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("clicki", "onclick");
        map.put("touchmonitor", "ontouchmonitor");
        map.put("press", "onpress");
        map.put("keyboard", "onkeyboard");
        map.put("pressmenu", "onpressmenu");
        map.put("editormonitor", "oneditormonitor");
        map.put("ontextchanged", "ontextchanged");
        map.put("beforetextchanged", "beforetextchanged");
        map.put("aftertextchanged", "aftertextchanged");
        map.put("focuschange", "onfocuschange");
        map.put("onscrollstatechanged", "onscrollstatechanged");
        map.put("onscroll", "onscroll");
        map.put("clickitem", "onclickitem");
        map.put("onprogresschanged", "onprogresschanged");
        map.put("shouldoverrideurlloading", "onshouldoverrideurlloading");
        map.put("ondownloadstart", "ondownloadstart");
        map.put("onpageselected", "onpageselected");
        map.put("onpagescrolled", "onpagescrolled");
        map.put("onpagescrollstatechanged", "onpagescrollstatechanged");
        map.put("ondrawerclosed", "ondrawerclosed");
        map.put("ondraweropened", "ondraweropened");
        map.put("onoptionsitemselected", "onoptionsitemselected");
        map.put("onitemselected", "onitemselected");
        return map;
    }

    // 视图数据结构
    static class ViewData {
        /**
         * Digit strings captured by the View regex; convert offsets them by 1000 when writing.
         */
        String id;
        String did;
        String type;
        String style;
    }

    // 事件数据结构
    static class EventData {
        String type;
        String content;
    }

    /**
     * Returns false if the event directory cannot be created, if reading or writing the JSON
     * throws, or if any single view fails; in the last case the JSON is still written without that
     * view. Title, page and colour arguments that are null or empty fall back to metadata comments
     * in the input, then to fixed defaults.
     */
    public static boolean convert(String txtPath, String outputJson,
                                  String outputEventDir, String title,
                                  String page, String statusBarColor) {
        // Must run before any log call in this method so the messages also reach log.txt.
        initLogger();
        try {
            log("开始转换: " + txtPath);

            // 确保输出目录存在
            File outputDir = new File(outputEventDir);
            // A path that already exists is used as is, without checking that it is a directory.
            if (!outputDir.exists()) {
                if (outputDir.mkdirs()) {
                    log("创建目录: " + outputEventDir);
                } else {
                    logError("无法创建目录: " + outputEventDir);
                    return false;
                }
            }

            // 读取输入文件
            String content = readFile(txtPath);

            // 解析所有视图
            List<ViewData> views = parseViews(content);

            // 提取所有事件（批量处理）
            Map<String, List<EventData>> viewEvents = extractAllEvents(content);

            log("解析到 " + views.size() + " 个视图");
            log("解析到 " + viewEvents.size() + " 个视图的事件");

            // 提取元数据（如果参数未提供）
            if (title == null || title.isEmpty()) {
                // extractMetaData returns "" instead of null, so the isEmpty checks further down
                // cannot hit a null here.
                title = extractMetaData(content, "title");
            }
            if (page == null || page.isEmpty()) {
                page = extractMetaData(content, "page");
            }
            if (statusBarColor == null || statusBarColor.isEmpty()) {
                statusBarColor = extractMetaData(content, "statusColor");
                if (statusBarColor.isEmpty()) statusBarColor = "#ffffff";
            }

            log("标题: " + title);
            log("页面: " + page);
            log("状态栏颜色: " + statusBarColor);

            // 准备JSON数据结构
            List<Map<String, Object>> viewList = new ArrayList<Map<String, Object>>();
            // A view that fails is left out and the others are still written, but convert then
            // reports failure.
            boolean allViewsConverted = true;

            for (ViewData view : views) {
                try {
                    // LinkedHashMap keeps insertion order, which writeJsonFile relies on:
                    // ViewName, style, id, did, then events in the order they appear.
                    Map<String, Object> viewData = new LinkedHashMap<String, Object>();

                    // 视图类型映射
                    String viewName = VIEW_TYPE_MAP.get(view.type);
                    if (viewName == null) {
                        viewName = view.type; // 保持原始名称
                        log("警告: 未知视图类型: " + view.type + ", 使用原始名称");
                    }
                    viewData.put("ViewName", viewName);

                    // 处理style - 按行分割
                    List<String> styleLines = new ArrayList<String>();
                    // Example: a style "a=1\n\n  b=2" becomes ["a=1", "b=2"]; blank lines are
                    // dropped and each line is trimmed.
                    String[] lines = view.style.split("\n");
                    for (String line : lines) {
                        line = line.trim();
                        if (!line.isEmpty()) {
                            styleLines.add(line);
                        }
                    }
                    viewData.put("style", styleLines);

                    // 处理ID和DID
                    int id = 1000 + Integer.parseInt(view.id);
                    // Example: id "5" gives 1005; did "0" gives 1 and did "3" gives 1003. A digit
                    // string too long for an int makes parseInt throw, and the catch below drops
                    // the view.
                    int did = view.did.equals("0") ? 1 : 1000 + Integer.parseInt(view.did);
                    viewData.put("id", id);
                    viewData.put("did", did);

                    // 处理事件 - 直接从批量提取结果中获取
                    List<EventData> eventsForView = viewEvents.get(view.id);
                    if (eventsForView != null) {
                        for (EventData event : eventsForView) {
                            String jsonKey = EVENT_PREFIX_MAP.get(event.type);
                            if (jsonKey == null) {
                                log("警告: 未知事件类型: " + event.type + ", 使用原始名称");
                                jsonKey = event.type;
                            }

                            // 创建事件文件名
                            String fileName = event.type + "_" + id + ".tps";
                            viewData.put(jsonKey, fileName);

                            // 保存事件到文件
                            saveClickEvent(outputEventDir, fileName, event.content);
                            log("为视图 " + view.id + " 添加事件: " + event.type + " -> " + fileName);
                        }
                    }

                    viewList.add(viewData);
                } catch (Exception e) {
                    logException("处理视图 " + view.id + " 时出错", e);
                    allViewsConverted = false;
                }
            }

            // 构建最终JSON对象
            Map<String, Object> root = new LinkedHashMap<String, Object>();
            // Each fallback here fires when the argument was empty and extractMetaData found
            // nothing, since extractMetaData returns "" rather than null. The status colour falls
            // back to #ffffff above.
            root.put("title", !title.isEmpty() ? title : "首页");
            root.put("page", !page.isEmpty() ? page : "home");
            root.put("statusColor", statusBarColor != null ? statusBarColor : "#ffffff");
            root.put("view", viewList);

            // 写入JSON文件
            writeJsonFile(outputJson, root);
            log("成功生成JSON文件: " + outputJson);
            return allViewsConverted;
        } catch (Exception e) {
            logException("转换过程中发生严重错误", e);
            return false;
        } finally {
            // Runs on every exit path, including the early return when the directory cannot be
            // created.
            closeLogger();
        }
    }

    // 初始化日志记录器
    private static void initLogger() {
        try {
            // FileWriter without the append flag truncates log.txt; the path is relative to the
            // working directory. On failure logWriter stays unset, and logging then goes only to
            // the console.
            logWriter = new PrintWriter(new FileWriter("log.txt"));
            String separator = createSeparator(60);
            logWriter.println(separator);
            logWriter.println("JSONUI转换日志 - 开始于: " + new java.util.Date());
            logWriter.println(separator);
            logWriter.flush();
        } catch (IOException e) {
            System.err.println("无法初始化日志文件: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 创建分隔线
    private static String createSeparator(int length) {
        // Builds a run of length '=' characters; convert uses 60 for the log's header and footer
        // rules.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append("=");
        }
        return sb.toString();
    }

    // 记录信息日志
    private static void log(String message) {
        // Every message goes to standard output; the file copy is flushed at once so the log stays
        // complete if the process stops mid-run.
        String logMessage = "[INFO] " + new java.util.Date() + " - " + message;
        System.out.println(logMessage);
        if (logWriter != null) {
            logWriter.println(logMessage);
            logWriter.flush();
        }
    }

    // 记录错误日志
    private static void logError(String message) {
        String errorMessage = "[ERROR] " + new java.util.Date() + " - " + message;
        System.err.println(errorMessage);
        if (logWriter != null) {
            logWriter.println(errorMessage);
            logWriter.flush();
        }
    }

    // 记录异常信息
    private static void logException(String context, Exception e) {
        // The message goes to both the console and the file, but the stack trace is written only
        // to the log file.
        logError(context + ": " + e.getMessage());
        if (logWriter != null) {
            e.printStackTrace(logWriter);
            logWriter.flush();
        }
    }

    // 关闭日志记录器
    private static void closeLogger() {
        // Writes the footer and closes the writer; the field is not cleared afterwards.
        if (logWriter != null) {
            String separator = createSeparator(60);
            logWriter.println(separator);
            logWriter.println("日志结束于: " + new java.util.Date());
            logWriter.println(separator);
            logWriter.close();
        }
    }

    // 提取元数据
    private static String extractMetaData(String content, String key) {
        try {
            // Matches the first comment of the form <!-- key=value --> on a single line, since '.'
            // does not cross line breaks; the lazy group stops at the first " -->". Keys are
            // spliced in unquoted, and the callers pass only plain words.
            Pattern pattern = Pattern.compile("<!-- " + key + "=(.*?) -->");
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                return matcher.group(1).trim();
            }
        } catch (Exception e) {
            logException("提取元数据时出错", e);
        }
        return "";
    }

    // 读取文件内容
    private static String readFile(String filePath) throws IOException {
        // FileReader uses the platform default charset. Each line is re-joined with "\n", so CRLF
        // input becomes LF and the result always ends with a newline unless the file is empty.
        log("读取文件: " + filePath);
        StringBuilder content = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filePath));
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            return content.toString();
        } catch (FileNotFoundException e) {
            logException("文件不存在", e);
            // Both IOException branches log and rethrow, so convert's outer catch turns a read
            // failure into a false result and no JSON is written.
            throw e;
        } catch (IOException e) {
            logException("读取文件时出错", e);
            throw e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logException("关闭文件读取器时出错", e);
                }
            }
        }
    }

    // 解析所有视图
    private static List<ViewData> parseViews(String content) {
        List<ViewData> views = new ArrayList<ViewData>();

        // 正则表达式匹配所有视图元素
        Pattern viewPattern = Pattern.compile(
            "<View id=\"(\\d+)\" did=\"(\\d+)\" type=\"([^\"]+)\">");
        Pattern stylePattern = Pattern.compile(
            "<ppt>([\\s\\S]*?)</ppt>");

        Matcher viewMatcher = viewPattern.matcher(content);
        while (viewMatcher.find()) {
            try {
                ViewData view = new ViewData();
                view.id = viewMatcher.group(1);
                view.did = viewMatcher.group(2);
                view.type = viewMatcher.group(3);

                // 查找对应的ppt内容, only up to the view's own </View>
                String rest = content.substring(viewMatcher.end());
                int viewEnd = rest.indexOf("</View>");
                Matcher styleMatcher = stylePattern.matcher(viewEnd < 0 ? rest : rest.substring(0, viewEnd));
                if (styleMatcher.find()) {
                    view.style = styleMatcher.group(1).trim();
                } else {
                    log("警告: 视图 " + view.id + " 缺少样式信息");
                    view.style = "";
                }

                views.add(view);
            } catch (Exception e) {
                // A failing view is logged and skipped, so the returned list can be shorter than
                // the number of View tags.
                logException("解析视图时出错", e);
            }
        }

        return views;
    }

    // 批量提取所有事件
    private static Map<String, List<EventData>> extractAllEvents(String content) {
        Map<String, List<EventData>> eventsByViewId = new HashMap<String, List<EventData>>();

        try {
            // 匹配View及其事件块
            Pattern viewBlockPattern = Pattern.compile(
                "<View id=\"(\\d+)\"[^>]*>([\\s\\S]*?)</View>");

            // 匹配事件块
            Pattern eventPattern = Pattern.compile(
                "<eventItme type=\"([^\"]+)\">([\\s\\S]*?)</eventItme>");

            Matcher viewMatcher = viewBlockPattern.matcher(content);
            while (viewMatcher.find()) {
                String viewId = viewMatcher.group(1);
                String viewContent = viewMatcher.group(2);
                List<EventData> events = new ArrayList<EventData>();

                Matcher eventMatcher = eventPattern.matcher(viewContent);
                while (eventMatcher.find()) {
                    EventData event = new EventData();
                    event.type = eventMatcher.group(1);
                    event.content = eventMatcher.group(2).trim();
                    events.add(event);
                }

                // Views without events get no entry, so convert's lookup returns null for them. A
                // later block with the same id replaces an earlier one.
                if (!events.isEmpty()) {
                    eventsByViewId.put(viewId, events);
                }
            }
        } catch (Exception e) {
            // An exception here returns whatever was gathered before the failure instead of
            // aborting the conversion.
            logException("提取事件时出错", e);
        }

        return eventsByViewId;
    }

    // 保存点击事件到文件
    private static void saveClickEvent(String outputDir, String fileName, String action) throws IOException {
        // Resolved inside outputDir; an existing file with that name is overwritten.
        File file = new File(outputDir, fileName);
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(action);
            log("保存事件文件: " + file.getAbsolutePath());
        } catch (IOException e) {
            logException("保存事件文件失败", e);
            throw e;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    logException("关闭文件写入器时出错", e);
                }
            }
        }
    }

    // 写入JSON文件（手动构建JSON）
    private static void writeJsonFile(String outputJson, Map<String, Object> data) throws IOException {
        BufferedWriter writer = null;
        try {
            // Writes the JSON by hand; the order of the calls below determines the layout and
            // comma placement.
            writer = new BufferedWriter(new FileWriter(outputJson));
            writer.write("{\n");

            // 写入title, page, statusColor
            writer.write("  \"title\": \"" + escapeJson((String) data.get("title")) + "\",\n");
            writer.write("  \"page\": \"" + escapeJson((String) data.get("page")) + "\",\n");
            writer.write("  \"statusColor\": \"" + escapeJson((String) data.get("statusColor")) + "\",\n");

            // 写入view数组
            writer.write("  \"view\": [\n");
            // Unchecked casts rely on convert having stored a List of maps under "view" and a List
            // of strings under "style".
            List<Map<String, Object>> views = (List<Map<String, Object>>) data.get("view");
            for (int i = 0; i < views.size(); i++) {
                Map<String, Object> view = views.get(i);
                writer.write("    {\n");
                writer.write("      \"ViewName\": \"" + escapeJson((String) view.get("ViewName")) + "\",\n");

                // 写入style数组
                List<String> styles = (List<String>) view.get("style");
                writer.write("      \"style\": [\n");
                // A comma follows every element except the last, so an empty style list produces
                // an empty array.
                for (int j = 0; j < styles.size(); j++) {
                    writer.write("        \"" + escapeJson(styles.get(j)) + "\"" +
                                 (j < styles.size() - 1 ? "," : "") + "\n");
                }
                writer.write("      ],\n");

                // 写入id和did
                writer.write("      \"id\": " + view.get("id") + ",\n");
                // No comma is written after did; each event key below starts with ",\n", so a view
                // without events ends cleanly here.
                writer.write("      \"did\": " + view.get("did"));

                // 写入事件（如果有）
                for (Map.Entry<String, Object> entry : view.entrySet()) {
                    String key = entry.getKey();
                    // Every key after ViewName, style, id and did is an event, mapped or kept
                    // under its raw name, say "longpress".
                    if (!Arrays.asList("ViewName", "style", "id", "did").contains(key)) {
                        writer.write(",\n      \"" + key + "\": \"" + escapeJson((String)entry.getValue()) + "\"");
                    }
                }

                // The comma is omitted after the last view to keep the array valid JSON.
                writer.write("\n    }" + (i < views.size() - 1 ? "," : "") + "\n");
            }
            writer.write("  ]\n");

            writer.write("}");
            log("JSON文件写入完成: " + outputJson);
        } catch (IOException e) {
            logException("写入JSON文件失败", e);
            throw e;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    logException("关闭JSON文件写入器时出错", e);
                }
            }
        }
    }

    // JSON字符串转义
    private static String escapeJson(String value) {
        // Null becomes an empty string. Backslashes are replaced first so that the backslashes
        // added by the later replacements are not doubled again.
        if (value == null) return "";
        return value.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t");
    }

    // 主方法示例
    public static void main(String[] args) {
        // Relative paths resolve against the working directory, the same place log.txt is written.
        String inputFile = "wddown.txt";
        String outputJson = "jsonui.json";
        String outputEventDir = "click_events";
        String title = "我的下载";
        String page = "download";
        String statusBarColor = "#ffffff";

        boolean success = convert(inputFile, outputJson, outputEventDir, title, page, statusBarColor);
        System.out.println("转换结果: " + (success ? "成功" : "失败"));
        if (!success) {
            System.out.println("请查看 log.txt 文件获取错误详情");
        }
    }
}
