// Stand-in for the company ERP's .NET SOAP web service. A small SOAP 1.1
// server on 127.0.0.1 (the JDK's HttpServer) that answers every operation the app calls, from
// records kept in memory and seeded from erp-data.xml. Replies use the .NET shape
// <opResponse><opResult>...</opResult></opResponse>; an unknown key or login gets no result.
package standin;

import android.util.Xml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ErpServer {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    // getDispatchList rows: field, and the dispatch field it is read from
    private static final String[][] DISPATCH_LIST = { { "DispatchID", "ServerKeyID" }, { "Date", "Date" },
            { "ShipToAccountName", "AccountName" }, { "Address", "Address" }, { "Phone", "ContactPhone" },
            { "Symptom", "Symptom" }, { "CallType", "CallType" },
            { "CurrentStatusDescription", "CurrentStatusDescription" }, { "EquipmentId", "EquipmentId" },
            { "ModelNumber", "ModelNumber" }, { "PriorityDescription", "PriorityDescription" } };

    private static final List<String> DATES = Arrays.asList("Date", "TravelBegin", "Arrival", "Departure");

    private final Record data;
    private final FileSystem ftpFiles;
    private final HttpServer server;
    private int nextKey = 9001;

    /** Starts on a free port of 127.0.0.1; getCSO and moveCSO work in ftpFiles' /CSO folder. */
    public ErpServer(FileSystem ftpFiles) throws Exception {
        this.ftpFiles = ftpFiles;
        data = Record.parse(ErpServer.class.getResourceAsStream("erp-data.xml"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/WebServices/ERPWebService.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    /** The first record of that kind whose field has that value, or null. */
    public synchronized Record find(String sKind, String sField, Object value) {
        List<Record> lstFound = findAll(sKind, sField, value);
        return lstFound.isEmpty() ? null : lstFound.get(0);
    }

    /** The records of that kind whose field has that value; with a null field, all of that kind. */
    private List<Record> findAll(String sKind, String sField, Object value) {
        List<Record> lstFound = new ArrayList<Record>();
        for (Record record : data.children) {
            if (record.name.equals(sKind) && (sField == null || String.valueOf(value).equals(record.get(sField)))) {
                lstFound.add(record);
            }
        }
        return lstFound;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String sReply;
        try (InputStream in = exchange.getRequestBody()) {
            Record envelope = Record.parse(in);
            Record request = envelope.child("Body").children.get(0);
            StringBuilder result = new StringBuilder();
            synchronized (this) {
                answer(request, result);
            }
            sReply = "<" + request.name + "Response xmlns=\"http://dispatch.example/\">" + result + "</"
                    + request.name + "Response>";
        } catch (Exception e) {
            // Any failure, including an unknown operation or an unreadable request, gets a bare
            // HTTP 500 with no body, whereas a SOAP 1.1 service such as a .NET one sends a
            // soap:Fault envelope with its 500.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"" + XSI + "\"><soap:Body>" + sReply
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Writes the operation's result element into result, or nothing when there is no result. */
    private void answer(Record request, StringBuilder result) throws Exception {
        String sResult = request.name + "Result";
        List<Record> lstRows = null;
        Record single = null;
        String sValue = null;
        switch (request.name) {
        case "getUser":
            single = find("tblEmployee", "LoginID", request.get("_sLoginID"));
            break;
        case "getTeamMembers":
            lstRows = findAll("tblEmployee", "BranchID", request.get("_nBranchID"));
            break;
        case "getMasterCatalog":
            lstRows = findAll("tblCatalog", null, null);
            break;
        case "getCarStock":
            lstRows = findAll("Inventory_VM", "LocationID", request.get("_nInventoryLocationID"));
            break;
        case "getDispatchList":
            lstRows = new ArrayList<Record>();
            for (Record dispatch : findAll("tblDispatch", "EmployeeID", request.get("_nEmployeeID"))) {
                if (!"true".equals(dispatch.get("Closed"))) {
                    Record row = new Record("DispatchList_VM", "");
                    for (String[] field : DISPATCH_LIST) {
                        row.add(field[0], dispatch.get(field[1]));
                    }
                    lstRows.add(row);
                }
            }
            break;
        case "getDispatch":
            single = find("tblDispatch", "ServerKeyID", request.get("_nDispatchID"));
            break;
        case "getDispatchHistory":
            lstRows = new ArrayList<Record>();
            for (Record dispatch : findAll("tblDispatch", "ContractEquipmentID", request.get("_nContractEquipmentID"))) {
                if ("true".equals(dispatch.get("Closed"))) {
                    lstRows.add(dispatch);
                }
            }
            break;
        case "getDispatchMeters":
            single = find("tblDispatch", "ServerKeyID", request.get("_nDispatchID"));
            lstRows = single == null ? null : findAll("tblDispatchMeterRead", "ContractEquipmentID", single.get("ContractEquipmentID"));
            single = null;
            break;
        case "locateInventory":
            lstRows = new ArrayList<Record>();
            for (Record stock : findAll("Inventory_VM", "VendorProductID", request.get("_sVendorProductId"))) {
                Record location = find("Location", "LocationID", stock.get("LocationID"));
                Record row = new Record("InventoryLocator_VM", "");
                for (String sField : new String[] { "LocationName", "LocationType", "City", "State", "Phone" }) {
                    row.add(sField, location.get(sField));
                }
                row.add("ConditionDescription", stock.get("ConditionDescription"));
                row.add("StatusDescription", stock.get("StatusDescription"));
                row.add("Quantity", stock.get("QuantityOnHand"));
                lstRows.add(row);
            }
            break;
        case "setTechLocation":
            single = find("tblEmployee", "EmployeeID", request.get("_nEmployeeID"));
            if (single != null && find("tblDispatch", "ServerKeyID", request.get("_nDispatchID")) != null) {
                single.set("CurrentDispatchID", request.get("_nDispatchID"));
                sValue = "true";
            }
            single = null;
            break;
        case "transferDispatch":
            single = find("tblDispatch", "ServerKeyID", request.get("_nDispatchID"));
            if (single != null && request.get("_nFromEmployeeID").equals(single.get("EmployeeID"))
                    && find("tblEmployee", "EmployeeID", request.get("_nToEmployeeID")) != null) {
                single.set("EmployeeID", request.get("_nToEmployeeID"));
                sValue = "true";
            }
            single = null;
            break;
        case "saveDispatch":
            // The app doubles each single quote for the ERP's SQL, which reads the pair as one.
            sValue = saveDispatch(Record.parse(request.get("_sDispatchXML").replace("''", "'")));
            break;
        case "getCSO":
            sValue = writeCSO(request.get("_nDispatchLogID"));
            break;
        case "moveCSO":
            String sProcessed = "/CSO/processed_" + request.get("_nDispatchLogID") + ".pdf";
            if (ftpFiles.exists(sProcessed)) {
                ftpFiles.rename(sProcessed, "/CSO/Signed/" + request.get("_nDispatchLogID") + ".pdf");
                sValue = "true";
            }
            break;
        default:
            throw new IllegalArgumentException(request.name);
        }
        if (lstRows != null) {
            result.append('<').append(sResult).append('>');
            for (Record row : lstRows) {
                row.write(result);
            }
            result.append("</").append(sResult).append('>');
        } else if (single != null) {
            single.write(result, sResult);
        } else if (sValue != null) {
            result.append('<').append(sResult).append('>').append(Record.escape(sValue)).append("</").append(sResult).append('>');
        }
    }

    /**
     * Keeps the uploaded visit as a new log of its dispatch, with the parts and solutions not
     * marked deleted and the meter readings taken; the meters then report the new readings.
     * Returns the visit's new key, or null for an unknown dispatch.
     */
    private String saveDispatch(Record upload) throws ParseException {
        Record dispatch = find("tblDispatch", "ServerKeyID", upload.get("_id"));
        if (dispatch == null) {
            return null;
        }
        Record visit = upload.child("DispatchLog");
        String sKey = String.valueOf(nextKey++);
        Record log = new Record("tblDispatchLog", "");
        log.add("Updater", visit.get("Updater"));
        log.add("Updated", serviceDate(visit.get("Updated")));
        log.add("ServerKeyID", sKey);
        log.add("DispatchID", dispatch.get("ServerKeyID"));
        for (String sField : new String[] { "Date", "EmployeeID", "TravelBegin", "Arrival", "Departure", "StatusID",
                "Comment", "CSOFile", "MileageBegin", "MileageEnd" }) {
            log.add(sField, DATES.contains(sField) ? serviceDate(visit.get(sField)) : visit.get(sField));
        }
        addFlags(log);
        Record parts = log.add("Parts", "");
        Record solutions = log.add("Solutions", "");
        Record meterReads = log.add("MeterReads", "");
        for (Record uploaded : visit.children) {
            if ("Y".equals(uploaded.get("DeleteRow"))) {
                continue;
            }
            if (uploaded.name.equals("DispatchLogPart")) {
                Record catalog = find("tblCatalog", "NOMADCatalogID", uploaded.get("CatalogID"));
                Record part = addRow(parts, "tblDispatchLogPart", uploaded, sKey);
                part.add("CatalogID", uploaded.get("CatalogID"));
                part.add("ConditionID", uploaded.get("ConditionID"));
                part.add("Quantity", uploaded.get("Quantity"));
                part.add("Warranty", String.valueOf("Y".equals(uploaded.get("Warranty"))));
                part.add("VendorProductID", catalog == null ? "" : catalog.get("VendorProductID"));
                part.add("CatalogDescription", catalog == null ? "" : catalog.get("Description"));
                part.add("ConditionDescription", codeDescription(uploaded.get("ConditionID")));
                part.add("OnOrder", String.valueOf("Y".equals(uploaded.get("OnOrder"))));
                addFlags(part);
            } else if (uploaded.name.equals("DispatchLogSolution")) {
                Record solution = addRow(solutions, "tblDispatchSolution", uploaded, sKey);
                solution.add("SolutionID", uploaded.get("SolutionID"));
                solution.add("SolutionDescription", codeDescription(uploaded.get("SolutionID")));
                addFlags(solution);
            } else if (uploaded.name.equals("DispatchLogMeterRead") && Integer.parseInt(uploaded.get("NewMeterReading")) > 0) {
                Record meter = null;
                for (Record candidate : findAll("tblDispatchMeterRead", "ContractEquipmentID", uploaded.get("ContractEquipmentID"))) {
                    if (candidate.get("MeterTypeID").equals(uploaded.get("MeterTypeID"))) {
                        meter = candidate;
                    }
                }
                String sMeterDate = serviceDate(uploaded.get("MeterDate"));
                Record meterRead = addRow(meterReads, "tblDispatchMeterRead", uploaded, sKey);
                meterRead.add("ContractEquipmentID", uploaded.get("ContractEquipmentID"));
                meterRead.add("MeterTypeID", uploaded.get("MeterTypeID"));
                meterRead.add("MeterTypeDescription", uploaded.get("MeterTypeDescription"));
                meterRead.add("LastMeterReading", uploaded.get("NewMeterReading"));
                meterRead.add("MeterDate", sMeterDate);
                meterRead.add("ContractEquipmentUsageID", meterRead.get("ServerKeyID"));
                if (meter != null) {
                    meter.set("LastMeterReading", uploaded.get("NewMeterReading"));
                    meter.set("MeterDate", sMeterDate);
                }
            }
        }
        dispatch.child("DispatchLogs").children.add(log);
        dispatch.set("Closed", String.valueOf("Y".equals(upload.get("Closed"))));
        dispatch.set("CurrentStatusID", visit.get("StatusID"));
        dispatch.set("CurrentStatusDescription", codeDescription(visit.get("StatusID")));
        return sKey;
    }

    /** Writes a one-page PDF for a stored visit into the FTP server's CSO folder, afresh when asked again. */
    private String writeCSO(String sKey) {
        for (Record dispatch : findAll("tblDispatch", null, null)) {
            for (Record log : dispatch.child("DispatchLogs").children) {
                if (log.get("ServerKeyID").equals(sKey)) {
                    String sText = ("Customer Service Order " + sKey + " - Dispatch " + dispatch.get("ServerKeyID") + " - "
                            + dispatch.get("AccountName")).replaceAll("[()\\\\]", "");
                    String sStream = "BT /F1 14 Tf 40 760 Td (" + sText + ") Tj ET";
                    FileEntry pdf = new FileEntry("/CSO/" + sKey + ".pdf");
                    pdf.setContents(("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                            + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                            + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                            + " /Resources << /Font << /F1 5 0 R >> >> >> endobj\n"
                            + "4 0 obj << /Length " + sStream.length() + " >> stream\n" + sStream + "\nendstream endobj\n"
                            + "5 0 obj << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> endobj\n"
                            + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
                    ftpFiles.delete(pdf.getPath());
                    ftpFiles.add(pdf);
                    return "ftp://dispatch.example/CSO/" + sKey + ".pdf";
                }
            }
        }
        return null;
    }

    /** A new row of the stored visit: the uploaded row's updater and date, a new key, the visit's key. */
    private Record addRow(Record list, String sName, Record uploaded, String sVisitKey) throws ParseException {
        Record row = list.add(sName, "");
        row.add("Updater", uploaded.get("Updater"));
        row.add("Updated", serviceDate(uploaded.get("Updated")));
        row.add("ServerKeyID", String.valueOf(nextKey++));
        row.add("DispatchLogID", sVisitKey);
        return row;
    }

    private static void addFlags(Record record) {
        record.add("Add", "false");
        record.add("Modify", "false");
        record.add("Delete", "false");
        record.add("AndroidKeyID", "0");
    }

    private String codeDescription(String sID) {
        Record codeValue = find("CodeValue", "ID", sID);
        return codeValue == null ? "" : codeValue.get("Description");
    }

    /** The app uploads the local-database text form; the service answers in its own. */
    private static String serviceDate(String sDate) throws ParseException {
        return sDate == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .format(new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).parse(sDate));
    }

    /**
     * An element: its attributes and child elements are its children, its text is its value (null
     * for xsi:nil). Writing it gives the same element back.
     */
    public static class Record {
        public final String name;
        private String text;
        public final List<Record> children = new ArrayList<Record>();

        Record(String name, String text) {
            this.name = name;
            this.text = text;
        }

        static Record parse(InputStream in) throws Exception {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, "UTF-8");
            parser.nextTag();
            return read(parser);
        }

        static Record parse(String sXml) throws Exception {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(sXml));
            parser.nextTag();
            return read(parser);
        }

        private static Record read(XmlPullParser parser) throws Exception {
            Record record = new Record(parser.getName(), "");
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                if (XSI.equals(parser.getAttributeNamespace(i)) && parser.getAttributeName(i).equals("nil")) {
                    record.text = null;
                } else if (!parser.getAttributeName(i).startsWith("xmlns")) {
                    record.add(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
            }
            StringBuilder text = new StringBuilder();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    record.children.add(read(parser));
                } else if (parser.getEventType() == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                }
            }
            if (record.text != null && record.children.isEmpty()) {
                record.text = text.toString();
            }
            return record;
        }

        public Record child(String sName) {
            for (Record child : children) {
                if (child.name.equals(sName)) {
                    return child;
                }
            }
            return null;
        }

        /** A field's value; null when it is nil or absent. */
        public String get(String sName) {
            Record child = child(sName);
            return child == null ? null : child.text;
        }

        Record add(String sName, String sText) {
            Record child = new Record(sName, sText);
            children.add(child);
            return child;
        }

        void set(String sName, String sText) {
            Record child = child(sName);
            if (child == null) {
                add(sName, sText);
            } else {
                child.text = sText;
            }
        }

        void write(StringBuilder out) {
            write(out, name);
        }

        void write(StringBuilder out, String sElement) {
            if (text == null) {
                out.append('<').append(sElement).append(" xsi:nil=\"true\"/>");
                return;
            }
            out.append('<').append(sElement).append('>').append(escape(text));
            for (Record child : children) {
                child.write(out);
            }
            out.append("</").append(sElement).append('>');
        }

        static String escape(String sText) {
            return sText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }
}
