/*
 * Runs one SOAP 1.1 request off the UI thread and turns the reply into a flat String map for a
 * MiriCallBackInterface. The constructor derives the namespace and SOAP action from the URL and
 * method name, and getProperty builds the parameters. doInBackground sends the envelope and keeps
 * the reply in a field, because the task result is always null. onPostExecute then reads status
 * fields, with upper-case fallbacks, and selected optional fields. It calls back with the map, or
 * with null when no reply object was stored. The shared progress dialog is shown before the call
 * and is dismissed after the callback only for final calls.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

public class WebService extends AsyncTask<String, Void, String> {

    private static final String TAG = "WebService.class";
    /**
     * Appended to the namespace to form the SOAP action for non-routing endpoints.
     */
    private static String INTERFACE_NAME = "IClientAppService/";

    /**
     * Set only by a successful call in doInBackground; onPostExecute uses null here to report
     * failure.
     */
    private SoapObject response;
    private List<PropertyInfo> requestProperties;
    private String methodName;
    private Boolean progress;
    private ProgressDialog mProgressDialog;
    private Exception ex;
    private MiriProduct product;
    private String serviceURL;
    private boolean finalCall;
    private MiriCallBackInterface callBack;

    private String soapAction = "";
    private String nameSpace = "";
    private boolean locateAppliance;

    public WebService(String serviceUrl,
            List<PropertyInfo> requestproperties, String method,
            Boolean progressDialog, ProgressDialog mProgressDialog,
            boolean finalCall,MiriProduct miriProduct,MiriCallBackInterface callBack) {
        super();
        this.requestProperties = requestproperties;
        methodName = method;
        progress = progressDialog;
        this.mProgressDialog = mProgressDialog;
        product = miriProduct;
        this.finalCall = finalCall;
        serviceURL = serviceUrl;
        this.callBack = callBack;
        // Only one routing URL enables this mode. For any other URL, method
        // "ActivationStepThreeRequest" gets the action namespace +
        // "IClientAppService/ActivationStepThreeRequest". In this mode the namespace omits
        // "clientappservices/" and the action is namespace + method.
        locateAppliance = serviceUrl.equals("https://apps.example/routing/ws_activation_routing.asmx");
        nameSpace = "http://apps.example/"+(locateAppliance ?"":"clientappservices/");
        soapAction = nameSpace+(locateAppliance?"":INTERFACE_NAME)+methodName;
        Log.e("WebService", methodName+" = "+product+" = "+serviceUrl);
        Log.e("WebService", nameSpace+" = "+soapAction);
    }

    /**
     * Uses the client-app namespace, matching the non-routing endpoints.
     */
    public static PropertyInfo getProperty(String propertyName,
            Object propertyValue) {
        return getProperty(propertyName, propertyValue, false);
    }

    public static PropertyInfo getProperty(String propertyName,
            Object propertyValue, boolean isLocation) {
        Log.e("propertyName", "" + propertyName);
        Log.e("propertyValue", "" + (propertyValue == null ? null : propertyValue.getClass().getSimpleName()));
        PropertyInfo property = new PropertyInfo();
        property.setName(propertyName);
        // Only Integer values are typed INTEGER_CLASS; null and every other type are sent as
        // STRING_CLASS.
        property.setType(propertyValue != null && propertyValue.getClass().getName().equals("java.lang.Integer")? PropertyInfo.INTEGER_CLASS : PropertyInfo.STRING_CLASS);
        property.setNamespace("http://apps.example/"+ (isLocation ?"" : "clientappservices/"));
        property.setValue(propertyValue);
        return property;
    }

    /**
     * The params are ignored; the request is built from constructor fields, and any exception is
     * logged, leaving response null.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            SoapObject request = new SoapObject(nameSpace, methodName);
            if (requestProperties != null) {
                for (int i = 0; i < requestProperties.size(); i++) {
                    PropertyInfo currentProperty = requestProperties.get(i);
                    // Only name and value are copied into the request, so the type and namespace
                    // set by getProperty are not carried over.
                    request.addProperty(currentProperty.getName(), currentProperty.getValue());
                    Log.e("property" + i, currentProperty.getName());
                }
            }
            Log.e("WebService", "SOAP_ACTION: "+soapAction);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            // For client-app endpoints, ksoap2 omits id/root adornments and xsi:type attributes,
            // so plain elements are sent.
            if (!locateAppliance)
            {
                envelope.bodyOut = request;
                envelope.setAddAdornments(false);
                envelope.implicitTypes = true;
            }
            // The timeout is 60000 ms, that is 60 seconds; the port comes from MiriUtil.SOAP_PORT
            // rather than from the URL.
            HttpsTransportSE transport = new HttpsTransportSE(new URL(serviceURL).getHost(), MiriUtil.SOAP_PORT, "/"
                    +new URL(serviceURL).getFile(),60000);
            // This probe only prints reachability to standard output; the SOAP call below runs
            // whatever it returns.
            isGoodURL("https://"+transport.getHost()+transport.getPath());
            transport.debug = true;
            transport.call(soapAction, envelope);
            // A reply that is not a SoapObject throws ClassCastException, which is caught, so the
            // callback later receives null.
            SoapObject result = (SoapObject) envelope.getResponse();

            this.response = result;
            Log.e("response", "response = >" + (response != null));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("exception", e.toString());
        }
        return null;
    }

    /**
     * Returns true only when a connection's input stream opens; any exception, including a
     * malformed URL, yields false.
     */
    public static boolean isGoodURL(String urlStr) {
        System.out.println("Requested URL:" + urlStr);

        try {
            URL url = new URL(urlStr);

            URLConnection connection = url.openConnection();

            if (null == connection) {
                System.out.println("URLConnection is null");

                return false;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

        } catch (Exception e) {
            System.out.println("Unable to connect to URL: " + e.getMessage());

            return false;
        }

        System.out.println("URL is valid");

        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // With progress true the dialog must be non-null; it is reused as is if it is already
        // showing, as in the chained step-three request.
        if (progress) {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage("Please wait...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (response != null) {
            String statusCode = getPropertyValueResponse(response, "StatusCode");
            String statusMessage = getPropertyValueResponse(response, "StatusMessage");
            // An empty string means the key was absent or unreadable, so the upper-case field
            // names are tried as a fallback.
            if (statusCode.equals(""))
                statusCode = getPropertyValueResponse(response, "STATUS_CODE");
            if (statusMessage.equals(""))
                statusMessage = getPropertyValueResponse(response, "STATUS_MESSAGE");
            // ApplianceURL is always put, possibly as "", unlike the optional keys below.
            String applianceUrl = getPropertyValueResponse(response, "ACTIVATION_URL");
            Map<String, String> responseMap = new HashMap<String, String>();

            responseMap.put("StatusCode", statusCode);
            responseMap.put("StatusMessage", statusMessage);
            responseMap.put("ApplianceURL", applianceUrl);

            // These keys appear in the map only when present and non-empty, so callers must check
            // for null or use containsKey.
            fillResponseMap("SecondaryStatusCode", responseMap);
            fillResponseMap("SecondaryStatusMessage", responseMap);
            fillResponseMap("SecondarySeedData", responseMap);
            fillResponseMap("SecondaryMiriAccountNumberTen", responseMap);
            fillResponseMap("SecondaryMiriAccountNumberTwenty", responseMap);
            fillResponseMap("SecondaryXmlData", responseMap);
            fillResponseMap("PrimaryXmlData", responseMap);
            fillResponseMap("ActivationTicket", responseMap);
            fillResponseMap("PrimaryActivationTicket", responseMap);
            fillResponseMap("SecondaryActivationTicket", responseMap);
            fillResponseMap("InstitutionName", responseMap);
            fillResponseMap("PrimaryInstitutionName", responseMap);
            fillResponseMap("SecondaryInstitutionName", responseMap);
            fillResponseMap("EncoderToken", responseMap);
            fillResponseMap("PrimaryEncoderToken", responseMap);
            fillResponseMap("SecondaryEncoderToken", responseMap);
            fillResponseMap("IssuerName", responseMap);
            fillResponseMap("ImageOne", responseMap);
            fillResponseMap("IconOne", responseMap);
            fillResponseMap("SecondaryImageOne", responseMap);
            fillResponseMap("SecondaryIconOne", responseMap);
            fillResponseMap("SecondaryIconTwo", responseMap);
            fillResponseMap("MaxAppFailures", responseMap);
            fillResponseMap("ReActivationURL", responseMap);
            fillResponseMap("DecoderURL", responseMap);
            fillResponseMap("EncoderURL", responseMap);
            fillResponseMap("ManagementURL", responseMap);
            fillResponseMap("ImagesURL", responseMap);
            fillResponseMap("IconTwo", responseMap);
            fillResponseMap("SeedData", responseMap);
            fillResponseMap("BackgroundImage", responseMap);
            fillResponseMap("XmlTemplate", responseMap);
            fillResponseMap("ActivationCode", responseMap);
            // Height and Width are read through toString rather than the image-aware reader, and
            // are added only when non-empty.
            String height = getPropertyValue(response, "Height");
            String width = getPropertyValue(response, "Width");
            if (!height.equals("")) {
                responseMap.put("Height", height);
            }
            if (!width.equals("")) {
                responseMap.put("Width", width);
            }
            // Any product other than MiriCard, MiriID or MiriToken is labelled "MiriTokenID".
            responseMap.put("PRODUCT", (product.equals(MiriProduct.MiriCard)?"MiriCard":
                (product.equals(MiriProduct.MiriID)?"MiriID":(product.equals(MiriProduct.MiriToken)?"MiriToken":"MiriTokenID"))));


            Log.e("WebService Reponse: ", responseMap.keySet().toString());

            // The callback runs before the final-call dismissal; Step3Update chains requests with
            // finalCall false, so the dialog stays up across them.
            callBack.onExecutionCompleted(responseMap);
            if (finalCall) {
                if (mProgressDialog != null && mProgressDialog.isShowing() && progress) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        } else {
            callBack.onExecutionCompleted(null);
        }
    }

    private void fillResponseMap(final String key, final Map<String, String> responseMap) {
        if (response.hasProperty(key)) {
            String value = getPropertyValueResponse(response, key);
            if (!value.equals("")) {
                responseMap.put(key, value);
            }
        }
    }

    /**
     * Returns "" when the property is missing or reading it throws.
     */
    private String getPropertyValue(SoapObject response, String key) {
        String value = "";
        try {
            value = response.getProperty(key).toString();
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Always returns the raw string, or "" on failure or null. For image keys in step two and
     * three replies, it also attempts a Base64 and bitmap decode whose errors are swallowed.
     */
    private String getPropertyValueResponse(SoapObject response, String key) {
        String value = "";
        try {
            value = response.getPropertyAsString(key);
        } catch (Exception e) {
        }
        if ((methodName.equals("ActivationStepTwoRequest") || methodName.equals("ActivationStepThreeRequest"))
                && (key.equals("ImageOne") || key.equals("SecondaryImageOne") || key.equals("ImageTwo")
                        || key.equals("ImageThree") || key.equals("IconOne") || key.equals("IconTwo")
                        || key.equals("SecondaryIconOne") || key.equals("SecondaryIconTwo"))) {
            try{
            byte[] encodeByte = Base64.decode(value, Base64.NO_CLOSE);
            Bitmap bitmap = BitmapFactory
                    .decodeByteArray(encodeByte, 0, encodeByte.length);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }catch(Exception e){
                
            }
        }
        return value == null ? "" : value;
    }

}
