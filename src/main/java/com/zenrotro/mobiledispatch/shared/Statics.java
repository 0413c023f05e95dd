package com.zenrotro.mobiledispatch.shared;

import com.zenrotro.mobiledispatch.DispatchLogFragment;
import com.zenrotro.mobiledispatch.datamodel.CatalogDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchTransferObject;
import com.zenrotro.mobiledispatch.datamodel.InventoryDB;
import com.zenrotro.mobiledispatch.datamodel.UserDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The app's globals: the signed-in technician and what was loaded for them, the server settings,
 * and the code-value ids that the screens test against.
 */
public class Statics {
    // Server settings: every SOAP call and FTP connection goes to these.
    public static String WebServiceURL = "https://dispatch.example/WebServices/NOMADStage/ERPWebService.asmx";
    public static String FTPHost = "dispatch.example";
    public static int FTPPort = 21;

    public static UserDB CurrentUser;
    public static String USER_LOGIN_ID;
    public static Map<String, CatalogDB> MasterCatalog = new HashMap<String, CatalogDB>();
    public static List<InventoryDB> CarStock = new ArrayList<InventoryDB>();
    public static List<DispatchTransferObject> DispatchTransfers = new ArrayList<DispatchTransferObject>();
    public static DispatchLogFragment current_dispatch_log_fragment;

    // Set by DispatcherApp when the app starts.
    public static File catalogDatabase;
    public static String CSOFolder;

    // Code values (see CodeValueDB)
    public static final int DispatchLogStatusCodeGroupID = 101;
    public static final int DispatchLogStatusInProgress = 1;
    public static final int DispatchLogStatusCompleted = 2;
    public static final int EquipmentConditionCodeGroupID = 102;
    public static final int CONDITION_NEW = 11;
    public static final int QUALIFIED_CONTRACT_STANDARD = 1;

    private static final String NAMESPACE = "http://dispatch.example/";

    /**
     * Calls one ERP operation with its parameters given as name, value pairs and returns the
     * result (null when the service gives none). Transport and SOAP errors are thrown.
     */
    public static Object callWebService(String sMethodName, Object... nameValuePairs) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        SoapObject request = new SoapObject(NAMESPACE, sMethodName);
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            request.addProperty((String) nameValuePairs[i], nameValuePairs[i + 1]);
        }
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        new HttpTransportSE(WebServiceURL).call(NAMESPACE + sMethodName, envelope);
        return envelope.getResponse();
    }
}
