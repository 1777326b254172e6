/*
 * The approval areas of the stand-in approval server (see StandInServer): ViewMobile-Requisitions,
 * -Invoices, -Timesheets and -Consultations. Pages call the app's JavaScript bridges; the action
 * is the parameter whose name equals its value.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Areas {

    /** What differs between requisitions, invoices and timesheets: the names their pages call. */
    private static final class Kind {
        final String name;
        final String listBridge;
        final String bridgeName;
        final String attachmentBridge;

        Kind(String name, String listBridge, String bridgeName, String attachmentBridge) {
            this.name = name;
            this.listBridge = listBridge;
            this.bridgeName = bridgeName;
            this.attachmentBridge = attachmentBridge;
        }
    }

    private static final Kind REQUISITION = new Kind("Requisition", "openRequisitionDetails", "Requisition", "showPdfAttachment");
    private static final Kind INVOICE = new Kind("Invoice", "openInvoiceDetails", "Invoice", "showAttachments");
    private static final Kind TIMESHEET = new Kind("Timesheet", "openTimeSheetDetails", "TimeSheet", null);

    private Areas() {
    }

    static boolean handle(StandInServer server, HttpExchange exchange, String endpoint,
                          Map<String, List<String>> form, Seed.User user) throws IOException {
        switch (endpoint) {
            case "ViewMobile-Requisitions":
                approvals(server, exchange, form, REQUISITION, server.data.requisitions);
                return true;
            case "ViewMobile-Invoices":
                approvals(server, exchange, form, INVOICE, server.data.invoices);
                return true;
            case "ViewMobile-Timesheets":
                approvals(server, exchange, form, TIMESHEET, server.data.timesheets);
                return true;
            case "ViewMobile-Consultations":
                consultations(server, exchange, form, user);
                return true;
            default:
                return false;
        }
    }

    private static String action(Map<String, List<String>> form) {
        for (Map.Entry<String, List<String>> entry : form.entrySet()) {
            if (entry.getValue().contains(entry.getKey())) {
                return entry.getKey();
            }
        }
        return "";
    }

    private static void html(HttpExchange exchange, String title, String body) throws IOException {
        StandInServer.send(exchange, 200, "text/html", Html.page(title, body));
    }

    private static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    // ---- requisitions, invoices, timesheets ----

    private static void approvals(StandInServer server, HttpExchange exchange, Map<String, List<String>> form,
                                  Kind kind, List<Seed.Item> items) throws IOException {
        String action = action(form);
        Seed.Item item = find(items, StandInServer.one(form, kind.name + "UUID"));
        switch (action) {
            case "ForApproval":
            case "Approved":
            case "Rejected":
                list(exchange, kind, items, action, StandInServer.one(form, "MarkAmount"));
                return;
            case "Download":
            case "Attachment":
            case "PdfImage":
                attachments(server, exchange, form, action);
                return;
            default:
                break;
        }
        if (item == null) {
            StandInServer.send(exchange, 200, "text/html", Html.page("Not found", "<p>No such " + kind.name + ".</p>"));
            return;
        }
        switch (action) {
            case "LineItems":
                detail(exchange, kind, item);
                break;
            case "Comments":
                StringBuilder comments = new StringBuilder("<ul>");
                for (Seed.Comment comment : item.comments) {
                    comments.append("<li><b>").append(Html.escape(comment.author)).append("</b>: ")
                            .append(Html.escape(comment.text)).append("</li>");
                }
                html(exchange, "Comments " + item.number, comments.append("</ul>").toString());
                break;
            case "ApproveReject":
                boolean approve = "Approve".equals(StandInServer.one(form, "type"));
                String call = "AndroidProcess." + (approve ? "approve" : "reject") + kind.bridgeName + "("
                        + Html.arg(item.uuid) + ", " + Html.arg(item.workflowActivityUuid)
                        + ", document.getElementById('comment').value)";
                html(exchange, (approve ? "Approve " : "Reject ") + item.number,
                        "<p>" + Html.escape(item.description) + "</p><textarea id=\"comment\"></textarea>"
                                + Html.button(approve ? "Approve" : "Reject", call));
                break;
            case "Approve":
            case "Reject":
                decide(exchange, form, kind, item, action);
                break;
            default:
                StandInServer.send(exchange, 200, "text/html", Html.page("Unknown", "<p>Unknown action.</p>"));
        }
    }

    private static Seed.Item find(List<Seed.Item> items, String uuid) {
        for (Seed.Item item : items) {
            if (item.uuid.equals(uuid)) {
                return item;
            }
        }
        return null;
    }

    private static void list(HttpExchange exchange, Kind kind, List<Seed.Item> items, String state, String markAmount)
            throws IOException {
        double mark = markAmount == null || !markAmount.matches("\\d+(\\.\\d+)?") ? Double.MAX_VALUE : Double.parseDouble(markAmount);
        StringBuilder rows = new StringBuilder("<table>");
        for (Seed.Item item : items) {
            if (!item.state.equals(state)) {
                continue;
            }
            boolean marked = item.amount > mark;
            rows.append("<tr").append(marked ? " class=\"marked\"" : "").append("><td><a onclick=\"AndroidList.")
                    .append(kind.listBridge).append('(').append(Html.arg(item.uuid)).append(")\">")
                    .append(Html.escape(item.number)).append("</a></td><td>").append(Html.escape(item.description))
                    .append("</td><td>").append(money(item.amount)).append(marked ? " !" : "").append("</td></tr>");
        }
        html(exchange, kind.name + "s " + state, rows.append("</table>").toString());
    }

    private static void detail(HttpExchange exchange, Kind kind, Seed.Item item) throws IOException {
        StringBuilder body = new StringBuilder("<p>").append(Html.escape(item.description)).append("</p><p>")
                .append(Html.escape(item.requester)).append(" - ").append(money(item.amount)).append(" - ")
                .append(item.state).append("</p><table>");
        for (Seed.Line line : item.lines) {
            body.append("<tr><td>").append(Html.escape(line.description)).append("</td><td>")
                    .append(line.quantity).append("</td><td>").append(money(line.price)).append("</td></tr>");
        }
        body.append("</table>");
        String id = Html.arg(item.uuid);
        String bridge = "AndroidDetails.";
        if (item.state.equals("ForApproval")) {
            body.append(Html.button("Approve", bridge + "goToApprove" + kind.bridgeName + "(" + id + ")"))
                    .append(Html.button("Reject", bridge + "goToReject" + kind.bridgeName + "(" + id + ")"));
        }
        body.append(Html.button("Comments", bridge + "goTo" + kind.name + "Comments(" + id + ")"));
        if (kind.attachmentBridge != null) {
            body.append(Html.button("Consultation", bridge + "goToConsultationRequest(" + id + ")"));
            for (Seed.Attachment attachment : item.attachments) {
                body.append("<p>").append(Html.escape(attachment.fileName))
                        .append(Html.button("Show", bridge + kind.attachmentBridge + "(" + id + ", " + Html.arg(attachment.uuid) + ")"))
                        .append(Html.button("Download", bridge + "downloadAttachment(" + id + ", " + Html.arg(attachment.uuid)
                                + ", " + Html.arg(attachment.fileName) + ", " + Html.arg(item.number) + ")"))
                        .append("</p>");
            }
        }
        html(exchange, kind.name + " " + item.number, body.toString());
    }

    private static void decide(HttpExchange exchange, Map<String, List<String>> form, Kind kind, Seed.Item item,
                               String action) throws IOException {
        boolean open = item.state.equals("ForApproval")
                && item.workflowActivityUuid.equals(StandInServer.one(form, "WorkflowActivityUUID"));
        if (open && action.equals("Approve") && item.budget != null && item.amount > item.budget
                && !"true".equals(StandInServer.one(form, "ConfirmBudgetExceed"))) {
            exchange.getResponseHeaders().set("ErrorCode", "BudgetExceeded");
            StandInServer.send(exchange, 200, "text/html", Html.page("Budget exceeded", ""));
            return;
        }
        String tag = (action.equals("Approve") ? "approve" : "reject") + kind.name;
        if (!open) {
            StandInServer.send(exchange, 200, "text/html", "<" + tag + ">NOK</" + tag + ">");
            return;
        }
        item.state = action.equals("Approve") ? "Approved" : "Rejected";
        String comment = StandInServer.one(form, "ApprovalComment");
        if (comment != null && !comment.trim().isEmpty()) {
            Seed.Comment added = new Seed.Comment();
            added.author = "Approver";
            added.text = comment;
            item.comments.add(added);
        }
        StandInServer.send(exchange, 200, "text/html", "<" + tag + ">OK</" + tag + ">");
    }

    private static Seed.Item owner(StandInServer server, String objectUuid) {
        for (List<Seed.Item> items : List.of(server.data.requisitions, server.data.invoices, server.data.timesheets)) {
            Seed.Item item = find(items, objectUuid);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private static void attachments(StandInServer server, HttpExchange exchange, Map<String, List<String>> form,
                                    String action) throws IOException {
        String attachmentUuid = StandInServer.one(form, "AttachmentUUID");
        StringBuilder body = new StringBuilder();
        for (List<Seed.Item> items : List.of(server.data.requisitions, server.data.invoices, server.data.timesheets)) {
            for (Seed.Item item : items) {
                for (Seed.Attachment attachment : item.attachments) {
                    boolean wanted = attachmentUuid != null ? attachment.uuid.equals(attachmentUuid)
                            : item.uuid.equals(StandInServer.one(form, "InvoiceUUID"));
                    if (!wanted) {
                        continue;
                    }
                    if (action.equals("Download")) {
                        StandInServer.send(exchange, 200, attachment.contentType, Base64.getDecoder().decode(attachment.base64));
                        return;
                    }
                    String source = "data:" + attachment.contentType + ";base64," + attachment.base64;
                    body.append("<p>").append(Html.escape(attachment.fileName)).append("</p>")
                            .append(attachment.contentType.startsWith("image/")
                                    ? "<img src=\"" + source + "\">" : "<embed type=\"" + attachment.contentType + "\" src=\"" + source + "\">");
                }
            }
        }
        if (action.equals("Download")) {
            StandInServer.send(exchange, 404, "text/plain", "No such attachment");
        } else {
            html(exchange, "Attachment", body.length() == 0 ? "<p>No attachment.</p>" : body.toString());
        }
    }

    // ---- consultations ----

    private static void consultations(StandInServer server, HttpExchange exchange, Map<String, List<String>> form,
                                      Seed.User user) throws IOException {
        String action = action(form);
        Seed.Consultation consultation = null;
        for (Seed.Consultation each : server.data.consultations) {
            if (each.uuid.equals(StandInServer.one(form, "ConsultedUserUUID"))) {
                consultation = each;
            }
        }
        switch (action) {
            case "GetPending":
            case "GetAnswered":
            case "GetSent":
                StringBuilder rows = new StringBuilder("<table>");
                for (Seed.Consultation each : server.data.consultations) {
                    boolean mine = action.equals("GetSent") ? each.requesterUuid.equals(user.uuid)
                            : each.consultedUuid.equals(user.uuid) && (each.answer == null) == action.equals("GetPending");
                    if (mine) {
                        rows.append("<tr><td><a onclick=\"AndroidList.openConsultationDetails(").append(Html.arg(each.uuid))
                                .append(")\">").append(Html.escape(title(server, each))).append("</a></td><td>")
                                .append(Html.escape(each.message)).append("</td></tr>");
                    }
                }
                html(exchange, "Consultations " + action.substring(3), rows.append("</table>").toString());
                break;
            case "GetDetails":
            case "GotoAnswer":
            case "Answer":
                if (consultation == null) {
                    html(exchange, "Not found", "<p>No such consultation.</p>");
                } else if (action.equals("GetDetails")) {
                    String answer = consultation.answer == null ? "" : "<p>Answer: " + Html.escape(consultation.answer) + "</p>";
                    String buttons = consultation.answer == null && consultation.consultedUuid.equals(user.uuid)
                            ? Html.button("Answer", "AndroidDetails.goToAnswer(" + Html.arg(consultation.uuid) + ")") : "";
                    html(exchange, title(server, consultation), "<p>" + Html.escape(consultation.message) + "</p>" + answer + buttons
                            + Html.button("Attachments", "AndroidDetails.showAttachments(" + Html.arg(consultation.objectUuid) + ")")
                            + Html.button("Consultations", "AndroidDetails.goToConsultationRequest("
                            + Html.arg(consultation.objectUuid) + ", " + Html.arg(consultation.uuid) + ")"));
                } else if (action.equals("GotoAnswer")) {
                    html(exchange, "Answer", "<p>" + Html.escape(consultation.message) + "</p><textarea id=\"comment\"></textarea>"
                            + Html.button("Send", "AndroidProcess.answerConsultation(" + Html.arg(consultation.uuid)
                            + ", document.getElementById('comment').value)"));
                } else {
                    String comment = StandInServer.one(form, "Comment");
                    boolean ok = consultation.answer == null && comment != null && !comment.trim().isEmpty();
                    if (ok) {
                        consultation.answer = comment;
                    }
                    StandInServer.send(exchange, 200, "text/html", ok ? "<answer>OK</answer>" : "<answer>NOK</answer>");
                }
                break;
            case "GetConsultationForObject":
                String objectUuid = StandInServer.one(form, "ObjectUUID");
                StringBuilder list = new StringBuilder("<ul>");
                for (Seed.Consultation each : server.data.consultations) {
                    if (each.objectUuid.equals(objectUuid)) {
                        list.append("<li>").append(Html.escape(name(server, each.consultedUuid))).append(": ")
                                .append(Html.escape(each.message)).append(each.answer == null ? "" : " - " + Html.escape(each.answer))
                                .append("</li>");
                    }
                }
                html(exchange, "Consultations", list.append("</ul>")
                        + Html.button("New consultation", "AndroidDetails.createConsultation(" + Html.arg(objectUuid) + ")"));
                break;
            case "CreateConsultation":
                String object = Html.arg(StandInServer.one(form, "ObjectUUID"));
                html(exchange, "New consultation", "<textarea id=\"message\"></textarea><ul id=\"users\"></ul>"
                        + Html.button("Add users", "AndroidProcess.showAddUserDialog()")
                        + Html.button("Send", "AndroidProcess.sendConsultationRequest(" + object + ", document.getElementById('message').value)")
                        + "<script>function displayUserList(json) { var users = JSON.parse(json), list = '';"
                        + " for (var i = 0; i < users.length; i++) { list += '<li>' + users[i].firstName + ' ' + users[i].lastName"
                        + " + ' <button onclick=\"AndroidProcess.removeUser(\\'' + users[i].uuid + '\\')\">Remove</button></li>'; }"
                        + " document.getElementById('users').innerHTML = list; }</script>");
                break;
            case "SendConsultation":
                send(server, exchange, form, user);
                break;
            case "AddUser":
            case "UserSearch":
                search(server, exchange, form, user, action.equals("UserSearch"));
                break;
            case "CreateNonEsizeUser":
                createOutsideUser(server, exchange, form, user);
                break;
            default:
                html(exchange, "Unknown", "<p>Unknown action.</p>");
        }
    }

    private static String name(StandInServer server, String userUuid) {
        for (Seed.User each : server.data.users) {
            if (each.uuid.equals(userUuid)) {
                return each.firstName + " " + each.lastName;
            }
        }
        return userUuid;
    }

    private static String title(StandInServer server, Seed.Consultation consultation) {
        Seed.Item item = owner(server, consultation.objectUuid);
        return consultation.objectType + " " + (item == null ? consultation.objectUuid : item.number);
    }

    private static void send(StandInServer server, HttpExchange exchange, Map<String, List<String>> form, Seed.User user)
            throws IOException {
        String message = StandInServer.one(form, "Message");
        List<String> consulted = form.getOrDefault("SelectedUserUUID", Collections.emptyList());
        String objectUuid = StandInServer.one(form, "ObjectUUID");
        if (message == null || message.trim().isEmpty() || consulted.isEmpty() || owner(server, objectUuid) == null) {
            StandInServer.send(exchange, 200, "text/html", "<consultationSend>NOK</consultationSend>");
            return;
        }
        for (String consultedUuid : consulted) {
            Seed.Consultation consultation = new Seed.Consultation();
            consultation.uuid = UUID.randomUUID().toString();
            consultation.objectType = StandInServer.one(form, "ObjectType");
            consultation.objectUuid = objectUuid;
            consultation.requesterUuid = user.uuid;
            consultation.consultedUuid = consultedUuid;
            consultation.message = message;
            server.data.consultations.add(consultation);
        }
        StandInServer.send(exchange, 200, "text/html", "<consultationSend>OK</consultationSend>");
    }

    private static void search(StandInServer server, HttpExchange exchange, Map<String, List<String>> form,
                               Seed.User user, boolean searching) throws IOException {
        String object = Html.arg(StandInServer.one(form, "ObjectUUID"));
        StringBuilder body = new StringBuilder("<input id=\"term\">")
                .append(Html.button("Search", "AndroidDetails.searchEsizeUser(" + object + ", document.getElementById('term').value)"))
                .append("<p><input id=\"first\"><input id=\"last\"><input id=\"email\">")
                .append(Html.button("Create", "AndroidDetails.createUser(document.getElementById('first').value,"
                        + " document.getElementById('last').value, document.getElementById('email').value)"))
                .append("</p><ul id=\"found\">");
        if (searching) {
            String term = org.apache.commons.text.StringEscapeUtils.unescapeHtml4(
                    String.valueOf(StandInServer.one(form, "SearchTerm"))).toLowerCase(Locale.ROOT);
            List<String> chosen = List.of(String.valueOf(StandInServer.one(form, "ConsultationUserList")).split(","));
            for (Seed.User each : server.data.users) {
                String full = (each.firstName + " " + each.lastName).toLowerCase(Locale.ROOT);
                if (full.contains(term) && !each.uuid.equals(user.uuid) && !chosen.contains(each.uuid)) {
                    body.append("<li><a onclick=\"AndroidDetails.addUser(").append(Html.arg(each.uuid)).append(", ")
                            .append(Html.arg(each.firstName)).append(", ").append(Html.arg(each.lastName)).append(")\">")
                            .append(Html.escape(each.firstName + " " + each.lastName)).append("</a></li>");
                }
            }
        }
        body.append("</ul><script>function addUser(uuid, first, last) { AndroidDetails.addUser(uuid, first, last); }</script>");
        html(exchange, "Add users", body.toString());
    }

    private static void createOutsideUser(StandInServer server, HttpExchange exchange, Map<String, List<String>> form,
                                          Seed.User user) throws IOException {
        String email = String.valueOf(StandInServer.one(form, "NonEsizeForm_EmailID")).trim();
        String error = null;
        if (email.equalsIgnoreCase(user.email)) {
            error = "OwnEmailAddress";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) {
            error = "EmailAddressInvalid";
        } else {
            for (Seed.User each : server.data.users) {
                if (email.equalsIgnoreCase(each.email)) {
                    error = "EmailAddressExists";
                }
            }
        }
        if (error != null) {
            StandInServer.send(exchange, 200, "text/plain", "ERROR_Email: " + error);
            return;
        }
        Seed.User outside = new Seed.User();
        outside.uuid = UUID.randomUUID().toString();
        outside.firstName = StandInServer.one(form, "NonEsizeForm_FirstName");
        outside.lastName = StandInServer.one(form, "NonEsizeForm_LastName");
        outside.email = email;
        outside.domainId = user.domainId;
        outside.login = "";
        outside.password = "";
        server.data.users.add(outside);
        Map<String, String> created = Map.of("uuid", outside.uuid, "firstName", outside.firstName, "lastName", outside.lastName);
        StandInServer.send(exchange, 200, "application/json", new Gson().toJson(Map.of("NonEsizeUser", created)));
    }
}
