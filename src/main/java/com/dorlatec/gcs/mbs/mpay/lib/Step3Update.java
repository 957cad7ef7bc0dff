/*
 * Handles the reply to one step-three activation SOAP call as a MiriCallBackInterface callback.
 * When the status is "0", it copies the returned icons, background image and XML template into
 * either the primary or the secondary product of the shared MiriObject. In account-check mode it
 * stores just that product. Otherwise, when a secondary product exists, a primary run starts a
 * second WebService request whose callback is a new instance with primary false. That secondary
 * run stores both products, then runs MiriNumberGenerator and opens WelComeActivity with the
 * resulting MiriTable. Failures dismiss the shared progress dialog and show a message dialog.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dorlatec.gcs.mbs.mpay.activity.WelComeActivity;
import com.dorlatec.gcs.mbs.mpay.lib.db.MIRI_TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.SqlHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.PropertyInfo;

public class Step3Update implements MiriCallBackInterface {
    
    /**
     * Shared across the chained calls; the secondary run receives the same instance, so fields set
     * by the primary run are still present when both products are stored.
     */
    private MiriObject miriObject;
    private Activity context;
    /**
     * Selects which product the reply is written into and which branch follows: true for the card
     * step, false for the ID step.
     */
    private boolean primary;
    private Class dbHandlerClass;
    private MIRI_TABLE table;
    /**
     * When true, the reply only refreshes the stored product and never chains or navigates.
     */
    private boolean checkAccount;
    /**
     * Owned jointly with the WebService tasks that display it; it is set to null once dismissed.
     */
    private ProgressDialog mProgressBar;

    public Step3Update(final Class dbHandlerClass, final MIRI_TABLE table,
            final MiriObject miriObject, final Activity context,
            final boolean primary, final boolean checkAccount,ProgressDialog mProgressBar) {
        this.miriObject = miriObject;
        this.context = context;
        this.primary = primary;
        this.checkAccount = checkAccount;
        this.dbHandlerClass = dbHandlerClass;
        this.table = table;
        this.mProgressBar = mProgressBar;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void onExecutionCompleted(Object response) {
        // WebService passes either a String map or null, so this cast is the expected contract.
        Map<String,String> responseData = (Map<String, String>) response;
        Log.e("Step 3", "AccountCheck: "+(checkAccount?"TRUE":"FALSE")+(primary?" MiriCard":" MiriID"));
        // The status must be exactly the string "0"; a missing map, a missing key or any other
        // code falls to the error branch.
        if (responseData != null && responseData.containsKey("StatusCode")
                && responseData.get("StatusCode").equals("0")) {
            String iconOne = responseData.get("IconOne");
            String iconTwo = responseData.get("IconTwo");
            String backGroundImage = responseData.get("BackgroundImage");
            String xmlData = responseData.get("XmlTemplate");
            // An image string is accepted only when it is longer than 100 characters. A
            // 40-character value is ignored, and so is an empty or missing one, and the product
            // keeps its previous image.
            if (iconOne != null && !iconOne.equals("") && iconOne.length() > 100) {
                if(primary){
                miriObject.getPrimaryMiriProduct().setIcon1(iconOne);
                }else{
                    miriObject.getSecondaryMiriProduct().setIcon1(iconOne);
                }
            }
            if (iconTwo != null && !iconTwo.equals("") && iconTwo.length() > 100) {
                if(primary){
                miriObject.getPrimaryMiriProduct().setIcon2(iconTwo);
                }else{
                    miriObject.getSecondaryMiriProduct().setIcon2(iconTwo);
                }
            }
            if (backGroundImage != null && !backGroundImage.equals("") && backGroundImage.length() > 100) {
                if(primary){
                miriObject.getPrimaryMiriProduct().setImage1(backGroundImage);
                }else{
                    miriObject.getSecondaryMiriProduct().setImage1(backGroundImage);
                }
            }
            // Unlike the images, the XML template has no minimum length, so any non-empty value
            // replaces it.
            if(xmlData != null && !xmlData.equals("")){
                if(primary){
                    miriObject.getPrimaryMiriProduct().setXmlTemplate(xmlData);
                }else{
                    miriObject.getSecondaryMiriProduct().setXmlTemplate(xmlData);
                }
            }
            // This path does not dismiss the progress dialog; it writes the updated product and
            // publishes the object through MiriUtil.miriObject.
            if(checkAccount){
                SqlHandler dbHandler = new SqlHandler(context,
                        dbHandlerClass);
                MiriDatabase.updateData(table, primary?miriObject.getPrimaryMiriProduct():miriObject.getSecondaryMiriProduct(), dbHandler);
                
                dbHandler.closeDataBaseConnection();
                MiriUtil.miriObject = miriObject;
            }else{
            if (primary) {
                if (miriObject.getSecondaryMiriProduct() != null) {
                    List<PropertyInfo> propertyInfos = new ArrayList<PropertyInfo>();
                    propertyInfos.add(WebService.getProperty("ActivationCode",
                                    miriObject.getSecondaryMiriProduct()
                                    .getActivationCode()));
                    propertyInfos.add(WebService.getProperty("Width",
                                    miriObject.getSecondaryMiriProduct()
                                    .getWidth()));
                    propertyInfos
                            .add(WebService.getProperty("Height",
                                    miriObject.getSecondaryMiriProduct()
                                    .getHeight()));
                    // KITKAT is API level 19, so devices on 19 or newer report "A" and older ones
                    // report "AO".
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        propertyInfos .add(WebService.getProperty("DeviceType","A"));
                    }else{
                        propertyInfos .add(WebService.getProperty("DeviceType","AO"));
                    }

                    // The request goes to the primary product's activation URL but carries the
                    // secondary product's code and size. It is not a final call. The new callback
                    // has primary set to false, so its completion reaches the branch below that
                    // stores both products.
                    WebService webService = new WebService(miriObject
                            .getPrimaryMiriProduct()
                            .getActivationUrl(),
                            propertyInfos,
                            "ActivationStepThreeRequest",
                            true,
                            mProgressBar,
                            false,
                            MiriProduct.MiriID,
                            new Step3Update(dbHandlerClass,table,miriObject,context,false,checkAccount,mProgressBar));
                    // No arguments are needed, because the task builds its request entirely from
                    // constructor data.
                    webService.execute(new String[] {});
                } else {
                    SqlHandler dbHandler = new SqlHandler(context,
                            dbHandlerClass);
                    if(primary){
                        MiriDatabase.deleteAllRecords(dbHandler,table,miriObject.getPrimaryMiriProduct().getPosition());
                    }
                    MiriDatabase.updateData(table, miriObject.getPrimaryMiriProduct(), dbHandler);
                    dbHandler.closeDataBaseConnection();
                    Log.e("Activation Process","Completed1");
                    // Reached when there is no secondary product, so only the primary product was
                    // stored before the welcome screen opens.
                    MiriNumberGenerator generator = new MiriNumberGenerator(context, MiriProduct.MiriCard, miriObject.getPrimaryMiriProduct(), "WelcomePage", true,null, false, new MiriCallBackInterface() {
                        
                        @Override
                        public void onExecutionCompleted(Object response) {
                            Log.e("Step3Activation", "Entered1");
                            // The dialog is dismissed before navigation so it does not outlive the
                            // activation screen.
                            stopProgressBar();
                            MiriTable miriTable = (MiriTable) response;
                            Intent intent = new Intent(context,WelComeActivity.class);
                            intent.putExtra("MIRI_TABLE", miriTable);
                            context.startActivity(intent);
                        }
                    });
                    generator.execute();
                }
            } else {
                SqlHandler dbHandler = new SqlHandler(context,
                        dbHandlerClass);
                if(primary){
                    MiriDatabase.deleteAllRecords(dbHandler,table,miriObject.getPrimaryMiriProduct().getPosition());
                }
                MiriDatabase.updateData(table, miriObject.getPrimaryMiriProduct(), dbHandler);
                MiriDatabase.updateData(table, miriObject.getSecondaryMiriProduct(), dbHandler);
                dbHandler.closeDataBaseConnection();
                Log.e("Activation Process","Completed");
                MiriNumberGenerator generator = new MiriNumberGenerator(context, MiriProduct.MiriCard, miriObject.getPrimaryMiriProduct(), "WelcomePage", true,null, false, new MiriCallBackInterface() {
                    
                    @Override
                    public void onExecutionCompleted(Object response) {
                        Log.e("Step3Activation", "Entered2");
                        stopProgressBar();
                        MiriTable miriTable = (MiriTable) response;
                        Intent intent = new Intent(context,WelComeActivity.class);
                        intent.putExtra("MIRI_TABLE", miriTable);
                        context.startActivity(intent);
                    }
                });
                generator.execute();
            }
            }
        }else{
            stopProgressBar();
            // A null response means the task caught an exception or received no SOAP body. When
            // the map lacks StatusCode, get returns null, "0".equals(null) is false, and the
            // server message branch runs.
            if (response == null) {
                MiriUtil.showDialog("Network Error.Please try again",
                        context);
            } else if (!"0".equals(responseData.get("StatusCode"))) {
                MiriUtil.showDialog(responseData.get("StatusMessage"),
                        context);
            }
        }
        
    }
    /**
     * The field is nulled after dismissal, so later calls from the other branches do nothing.
     */
    private void stopProgressBar() {
        if(mProgressBar != null && mProgressBar.isShowing()){
            mProgressBar.dismiss();
            mProgressBar = null;
        }
    }

}
