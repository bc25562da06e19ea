/*
 * Support code for the lookups: it reads the Google Services Framework device id, posts JSON to
 * the remote query service over HTTPS, and turns the JSON replies into ResponseMessage objects.
 * Each of the two parsers, one for vehicle registration and one for driving license, gives code
 * "100" with readable text when a record is found, or otherwise "201" with an image string and its
 * hash. No method calls another or keeps state; a caller passes the string from callExternal to
 * the matching parser.
 */
package india.license.vehicle.koppara.com;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
    /**
     * Returns the Google Services Framework android_id in hex. Returns null when the device has no
     * such provider, there is no row or the value is not a decimal number.
     */
    public static String getGsfAndroidId(Context context)
    {
        String id = null;
        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ID_KEY = "android_id";
        String[] params = { ID_KEY };
        // The key is passed as the only selection argument with no selection string, and column 1
        // of the first row is read as the value, so fewer than two columns counts as no value.
        Cursor c = context.getContentResolver().query(URI, null, null, params, null);
        if (c == null)
            return null;
        if (!c.moveToFirst() || c.getColumnCount() < 2) {
            c.close();
            return null;
        }
        try
        {
            String gsfId = c.getString(1);
            // The decimal id is rewritten in hex: "1234" gives "4d2", and a negative id such as
            // "-1" gives the 16-digit two's complement "ffffffffffffffff".
            id = Long.toHexString(Long.parseLong(gsfId));
        }
        catch (NumberFormatException e)
        {
            id = null;
        }
        c.close();
        return id;
    }

    public static String callExternal(String uri,Resources resource,String requestData) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, KeyManagementException {
        String url="https://rto-query.example:8443/rtoQuery/";
        url=url+uri;
        URL sslURL = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) sslURL.openConnection();
        // Trust only the certificates in the bundled keystore
        KeyStore trusted = KeyStore.getInstance("BKS");
        // The server chain must lead to a certificate in the keystore from this raw resource; the
        // system's default trust store is not used for this connection.
        InputStream in = resource.openRawResource(R.raw.ssltestcert);
        trusted.load(in,"changeit".toCharArray());
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trusted);
        SSLContext sc = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is sent.
        sc.init(null, trustManagerFactory.getTrustManagers(),
                new SecureRandom());
        connection.setSSLSocketFactory(sc.getSocketFactory());
        // Replaces the default hostname check: the name must equal this exact string, case
        // included, or the connection fails with IOException.
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if(hostname.equals("rto-query.example")) {
                    return true;
                }
                return false;
            }
        });
        connection.setRequestProperty("User-Agent", "");
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        // This is needed before a body can be written; getOutputStream then opens the connection,
        // so all request properties must be set above it.
        connection.setDoOutput(true);
        OutputStream os = connection.getOutputStream();
        os.write(requestData.getBytes());
        os.flush();
        // For an HTTP error status this throws IOException, so the caller gets an exception
        // instead of the error body.
        InputStream is = connection.getInputStream();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuffer response = new StringBuffer();
        String line;
        while((line = rd.readLine()) != null) {
            response.append(line);
        }
        connection.disconnect();
        return response.toString();
    }

    public static ResponseMessage makeRCResponse(String msg) throws JSONException {
        ResponseMessage response=new ResponseMessage();
        // Throws JSONException when msg is not a JSON object, and each getString below throws when
        // its key is absent, so one missing field aborts the whole conversion.
        JSONObject objResponse=new JSONObject(msg);
        // With Android's org.json, a JSON null comes back from getString as the text "null", so a
        // null registrationNo is treated as no record and falls to the captcha branch.
        if(objResponse.getString("registrationNo")!=null && !(objResponse.getString("registrationNo").equals("null"))){
            String message="Registration Number: "+objResponse.getString("registrationNo")+"\n\n";
            message=message+"Owner Name: "+objResponse.getString("ownerName")+"\n";
            message=message+"Registration Date: "+objResponse.getString("registrationDate")+"\n\n";
            message=message+"Engine No: "+objResponse.getString("engineNo")+"\n";
            message=message+"Maker Model: "+objResponse.getString("makerModel")+"\n";
            message=message+"Chasi No: "+objResponse.getString("chasiNo")+"\n";
            message=message+"Vehicle Class: "+objResponse.getString("vehicleClass")+"\n";
            message=message+"Fuel Type: "+objResponse.getString("fuelType")+"\n";
            // "100" marks a found record; the text has blank lines after the number and the date
            // to group the fields.
            response.setResponseCode("100");
            response.setResponseMessage(message);
        }else if(objResponse.getString("bitmap")!=null){
            // "201" carries the captcha: the message is the image string itself, and the hash is
            // kept in its own field.
            response.setResponseCode("201");
            response.setResponseMessage(objResponse.getString("bitmap"));
            response.setBitmapHash(objResponse.getString("bitmapHash"));
        }else {
            response=null;
        }

        return  response;
    }

    public static ResponseMessage makeLicenseResponse(String msg) throws JSONException {
        ResponseMessage response=new ResponseMessage();
        JSONObject objResponse=new JSONObject(msg);

        if(objResponse.getString("licenseNumber")!=null && !(objResponse.getString("licenseNumber").equals("null"))){
            String message="license Number: "+objResponse.getString("licenseNumber")+"\n\n";
            // Only the exact string "65" shows Active; any other status value shows In Active.
            message=message+"Status: "+((objResponse.getString("status").equals("65")) ? "Active" : "In Active")+"\n";
            message=message+"Owner Name: "+objResponse.getString("ownerName")+"\n";
            message=message+"Date of Issue: "+objResponse.getString("dateofIssue")+"\n";
            message=message+"Last Transacted At: "+objResponse.getString("lastTransactedAt")+"\n\n";
            // The heading gets a "Non Transport " prefix only when a transport period follows, so
            // a licence with an empty transport from date reads just "Driving license Validity:".
            if(!objResponse.getJSONObject("transport").getString("from").isEmpty()) {
                message = message + "Non Transport ";
            }
            message = message +"Driving license Validity:\n";
            // The nonTransport dates are printed in every found record, and both the nonTransport
            // and transport objects must be present or the call throws.
            message = message +"From: "+objResponse.getJSONObject("nonTransport").getString("from")+"\n";
            message = message +"To: "+objResponse.getJSONObject("nonTransport").getString("to")+"\n\n";

            if(!objResponse.getJSONObject("transport").getString("from").isEmpty()) {
                message = message + "Transport (Commercial) Driving license Validity:\n";
                message = message + "From: " + objResponse.getJSONObject("transport").getString("from") + "\n";
                message = message + "To: " + objResponse.getJSONObject("transport").getString("to") + "\n\n";
            }
            // The optional lines are added only when the value is non-empty, but the key itself
            // must still exist.
            if(!objResponse.getString("hazardousValidTill").isEmpty()) {
                message = message + "Hazardous Valid Till: " + objResponse.getString("hazardousValidTill") + "\n";
            }
            if(!objResponse.getString("hillValidTill").isEmpty()) {
                message = message + "Hill Valid Till: " + objResponse.getString("hillValidTill") + "\n\n";
            }
            // message is reassigned at each step, so an error part way through keeps what was
            // already added: if the second of three entries lacks classOfVehicle, the header and
            // the first line stay and the rest is skipped.
            try {
                JSONArray covDetails = objResponse.getJSONArray("covDetails");
                if(covDetails.length()!=0){
                    message = message +"COV Details:\n";
                }
                for (int i = 0; i < covDetails.length(); i++) {
                    message = message + covDetails.getJSONObject(i).getString("covCategory") +", "+ covDetails.getJSONObject(i).getString("classOfVehicle") +", "+covDetails.getJSONObject(i).getString("covIssueDate")+ "\n";
                }
            }catch (JSONException e){
                // missing or malformed COV details are left out of the message
            }
            response.setResponseMessage(message);
            response.setResponseCode("100");
        }else if(objResponse.getString("bitmap")!=null){
            response.setResponseCode("201");
            response.setResponseMessage(objResponse.getString("bitmap"));
            response.setBitmapHash(objResponse.getString("bitmapHash"));
        }else {
            response=null;
        }

        return  response;
    }
}
