/*
 * Page helpers of the stand-in approval server (see StandInServer).
 */
package standin;

final class Html {

    private Html() {
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** A single-quoted JavaScript argument inside an HTML attribute. */
    static String arg(String text) {
        return "'" + escape(text == null ? "" : text.replace("\\", "\\\\").replace("'", "\\'")) + "'";
    }

    static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>";
    }

    static String button(String label, String script) {
        return "<button onclick=\"" + script + "\">" + escape(label) + "</button>";
    }
}
