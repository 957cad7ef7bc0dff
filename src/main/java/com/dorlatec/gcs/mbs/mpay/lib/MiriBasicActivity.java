/*
 * Base activity for screens that draw a template page. onCreate locks the screen to landscape and
 * makes it fullscreen. When a helper class was set through setDBProperties, it also loads a
 * MiriObject. It then scales a 508x320 reference size to the display height. Subclasses pass their
 * views to the setDimensions overloads, which give each view that size. The four-argument overload
 * also paints the layout background from the page's base64 image and loads the WebView with HTML
 * from updatePage. updatePage fills the page's mirivar elements and image placeholders from a
 * MiriTable, then copies UserFullName from the table's XML template back into the table, which
 * generateQRCode later reads.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.zxing.WriterException;
import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.db.Tables;
import com.dorlatec.gcs.mbs.mpay.lib.db.MIRI_TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTemplatePage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MiriBasicActivity extends AppCompatActivity {

    /**
     * Record selector handed to MiriDatabase together with position. It is a different type from
     * the MiriTable objects passed to the page methods.
     */
    private MIRI_TABLE miriTable;
    protected float change;
    /**
     * Hold the scaled view size once onCreate has run. Every setDimensions overload copies these
     * two values into layout params.
     */
    protected int width;
    protected int height;
    protected WebView webView;
    protected RelativeLayout relativeLayout;
    /**
     * When this is null, onCreate skips the database lookup and miriObject stays null.
     */
    protected Class sqlDbHelperClass;
    protected MiriObject miriObject;
    protected Integer position;
    public MiriBasicActivity() {
    }
    /**
     * Android creates activities with the no-argument constructor, so subclasses normally call
     * setDBProperties before super.onCreate for the lookup to run.
     */
    public MiriBasicActivity(Class sqlDbHelperClass,MIRI_TABLE miriTable,Integer position) {
        setDBProperties(sqlDbHelperClass,miriTable,position);
    }

    protected void setDBProperties(Class sqlDbHelperClass,MIRI_TABLE miriTable,Integer position){
        this.sqlDbHelperClass = sqlDbHelperClass;
        this.miriTable = miriTable;
        this.position = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("BasicOnCreate","Entered");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Tables.initialize();
        if(sqlDbHelperClass !=null){
            // Looks up the object for the configured table selector and position, using this
            // activity as context.
            miriObject = MiriDatabase.getMiriObject(miriTable,position,MiriBasicActivity
                    .this,sqlDbHelperClass);
        }
        // Below API 16 the window's fullscreen flag is used; from API 16 on, the decor view's
        // system UI flag hides the status bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Reference template size; scaled to the screen below
        width = 508;
        height = 320;
        int displayHeight = displayMetrics.heightPixels;

        // Width is computed from the old height of 320 before height is overwritten, which keeps
        // the 508:320 ratio; multiplying first limits integer truncation. For a 1080-pixel display
        // height: 1080*508 = 548640, and 548640/320 gives 1714.
        width = displayHeight * width / height;
        height = displayHeight;
        Log.e("display width",width+"");
        Log.e("display height",height+"");
    }
    /**
     * Sizes the layout, paints its background from the template page keyed by fileName, then sizes
     * and fills the WebView from the same page.
     */
    protected void setDimensions(WebView webView,RelativeLayout relativeLayout,MiriTable miriTable,String fileName){
        this.setDimensions(relativeLayout);
        this.loadImage(relativeLayout,fileName,miriTable);
        this.setDimensions(webView,miriTable,fileName);
    }
    /**
     * Renders the updatePage HTML in a transparent WebView with no scroll bars and no cache. If
     * fileName is not a page key, the view shows an empty document.
     */
    protected void setDimensions(WebView webView,MiriTable miriTable,String fileName){
        webView.getLayoutParams().height = this.height;
        webView.getLayoutParams().width = this.width;
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVisibility(View.INVISIBLE);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Software layering applies only from API 11, where setLayerType exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.loadData(updatePage(miriTable,fileName),"text/html","UTF-8");
        webView.setVisibility(View.VISIBLE);
        // Returning true marks every long press as handled, so the WebView's default long-press
        // handling never runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);
    }
    protected void setDimensions(WebView webView ){
        webView.getLayoutParams().height = this.height;
        webView.getLayoutParams().width = this.width;
    }
    /**
     * Gives the layout and the WebView the same scaled size.
     */
    protected void setDimensions(RelativeLayout relativeLayout ,WebView webView, String viewName ){

        relativeLayout.getLayoutParams().height = this.height;
        relativeLayout.getLayoutParams().width = this.width;
        webView.getLayoutParams().height = this.height;
        webView.getLayoutParams().width = this.width;
    }

    protected void setDimensions(RelativeLayout relativeLayout ){
        relativeLayout.getLayoutParams().height = this.height;
        relativeLayout.getLayoutParams().width = this.width;
    }

    protected void setDimensions(ListView listView){
        listView.getLayoutParams().height = this.height;
        listView.getLayoutParams().width = this.width;
    }

    /*### Loading the template page's background image ###*/
    protected void loadImage(RelativeLayout relativeLayout,String attributeName,MiriTable miriTable) {
        // fileName must be a key of the table's template pages, because the looked-up page is
        // dereferenced without a null check.
        MiriTemplatePage miriTemplatePage = miriTable.getMiriTemplatePages()
                .get(attributeName);
        Log.e("AttributeName",attributeName);
        this.loadImage(relativeLayout,miriTemplatePage);
    }

    protected void loadImage(RelativeLayout relativeLayout,MiriTemplatePage miriTemplatePage) {
        // The page's own image is used only when it is non-null, not blank, and the page's image
        // attribute name is not "DefaultImage". Otherwise the fallback branch decodes the default
        // image from MiriUtil.
        if(miriTemplatePage.getBase64Image()!=null && !
                miriTemplatePage.getBase64Image().trim().equals("")
                && !(miriTemplatePage.getImageAttributeName().equals("DefaultImage")) ){
            byte[] decodedString = Base64.decode(miriTemplatePage.getBase64Image().getBytes(), Base64.DEFAULT);
            BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
            // setBackground exists from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                relativeLayout.setBackground(background);
            else
                relativeLayout.setBackgroundDrawable(background);
        }
        else{
            byte[] decodedDefaultString = Base64.decode(MiriUtil.getDefaultImageBase64(MiriBasicActivity.this).getBytes(), Base64.DEFAULT);
            BitmapDrawable backgroundDefaultImage = new BitmapDrawable(BitmapFactory.decodeByteArray(decodedDefaultString, 0, decodedDefaultString.length));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                relativeLayout.setBackground(backgroundDefaultImage);
            else
                relativeLayout.setBackgroundDrawable(backgroundDefaultImage);
        }
    }

    /**
     * Builds a text payload from the table, encodes it into a QR bitmap through MiriUtil, and
     * shows it in the given ImageView.
     */
    protected void generateQRCode(ImageView qrCodeImageView, MiriTable miriTable) {
        Bitmap qrCodeBitmap = null;
        try {
            StringBuilder builder = new StringBuilder();
            // For MiriCard the payload is %B, then the dashless dynamic number, ^, the trimmed
            // name, ^, an expiry part, 101, a space, the CVV, a space, the account number, and
            // finally ?0.
            if(miriTable.getMiriProduct().equals(MiriProduct.MiriCard)){
                builder.append("%B");
                builder.append(miriTable.getMiriDynamicNumber().replaceAll("-",""));
                builder.append("^");
                builder.append(miriTable.getUserFullName().trim());
                builder.append("^");
                // Both expiry strings first lose their slashes. For example, "12/25" gives "1225",
                // whose first two characters "12" are used. From the other string, "12/2025" gives
                // "122025", which contributes "25" from index 4 on. Strings shorter than 2 and 4
                // characters throw, and that exception is not caught here.
                builder.append(miriTable.getDisplayExpiry().trim().replace("/","").substring(0,2));
                builder.append(miriTable.getExpiryString().trim().replace("/","").substring(4,miriTable.getExpiryString().trim().replace("/","").length()));
                builder.append("101");
                builder.append(" ");
                builder.append(miriTable.getCvv().trim());
                builder.append(" ");
                builder.append(miriTable.getAccountNumber());
                builder.append("?0");
            }
            else {
                // For other products the payload is the name, a space, and the dynamic number with
                // its dashes turned into spaces.
                builder.append(miriTable.getUserFullName());
                builder.append(" ");
                builder.append(miriTable.getMiriDynamicNumber().replaceAll("-", " "));
            }
            // Only the payload length is logged, not its content.
            Log.e("QRCode String", builder.length() + " characters");
            qrCodeBitmap = MiriUtil.generateQRCode_general(builder.toString());
            ByteArrayOutputStream qrCodeOutputStream = new ByteArrayOutputStream();
            qrCodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, qrCodeOutputStream);
            qrCodeImageView.setImageBitmap(qrCodeBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }



    /**
     * Returns the page HTML with values filled in, or an empty string when the table has no pages
     * or none under fileName.
     */
    protected String updatePage(MiriTable miriTable,String fileName) {
        Map<String, MiriTemplatePage> miriTemplatePages;
        String returnValue="";
        miriTemplatePages = miriTable.getMiriTemplatePages();
        if (miriTemplatePages != null) {

                if(miriTemplatePages.containsKey(fileName)){
                String pageHtml = miriTemplatePages.get(fileName).getInnerHtml();
                // Each mirivar replacement works on the first matching opening tag only. It cuts
                // from that tag through the first following </mirivar> and puts in a new element
                // with a fixed id and the value. Other attributes are dropped. For example,
                // <mirivar datafield="MiriNumber" class="a">old</mirivar> becomes <mirivar
                // datafield="MiriNumber" id="mirIDNB">value</mirivar>.
                int miriIDNBpos = pageHtml.indexOf("<mirivar datafield=\"MiriNumber\"");
                if (miriIDNBpos != -1) {
                    String tmp = pageHtml.substring(miriIDNBpos);
                    int endpos = tmp.indexOf("</mirivar>");
                    if (endpos != -1) {
                        String contentTag = null;
                        endpos = endpos + "</mirivar>".length();
                        contentTag = tmp.substring(endpos);
                        miriIDNBpos = pageHtml.indexOf("<mirivar datafield=\"MiriNumber\"");
                        if (miriIDNBpos != -1) {
                            String afterUpdation = "<mirivar datafield=\"MiriNumber\" id=\"mirIDNB\">";
                            String miriNumber = miriTable.getMiriDynamicNumber();
                            // A null number skips formatting, and string concatenation then writes
                            // the text "null" into the page.
                            if(miriNumber!=null)
                                miriNumber = MiriUtil.getDynamicNumber(miriNumber);
                            afterUpdation += miriNumber + "</mirivar>" ;
                            pageHtml = pageHtml.substring(0,miriIDNBpos) + afterUpdation + contentTag;
                        }
                    }
                }

                if (pageHtml.contains("<mirivar datafield=\"MiriCVV\"")) {
                    int miriIDNBpos1 = pageHtml.indexOf("<mirivar datafield=\"MiriCVV\"");
                    String tmp = pageHtml.substring(miriIDNBpos1);
                    int endpos = tmp.indexOf("</mirivar>");
                    if (endpos != -1) {
                        String contentTag = null;
                        endpos = endpos + "</mirivar>".length();
                        contentTag = tmp.substring(endpos);
                        miriIDNBpos1 = pageHtml.indexOf("<mirivar datafield=\"MiriCVV\"");
                        if (miriIDNBpos1 != -1) {
                            String afterUpdation = "<mirivar datafield=\"MiriCVV\" id=\"miriCardCvv\">";

                            // The CVV is trimmed, so it must be non-null whenever the page
                            // contains a MiriCVV element.
                            afterUpdation += miriTable.getCvv().trim() + "</mirivar>" ;

                            pageHtml = pageHtml.substring(0,miriIDNBpos1) + afterUpdation + contentTag;
                        }
                    }
                }

                if (pageHtml.contains("<mirivar datafield=\"MiriExpireDate\"")) {
                    int miriIDNBpos1 = pageHtml.indexOf("<mirivar datafield=\"MiriExpireDate\"");
                    if (miriIDNBpos1 != -1) {
                        String tmp = pageHtml.substring(miriIDNBpos1);
                        int endpos = tmp.indexOf("</mirivar>");
                        if (endpos != -1) {
                            String contentTag = null;
                            endpos = endpos + "</mirivar>".length();
                            contentTag = tmp.substring(endpos);
                            miriIDNBpos1 = pageHtml.indexOf("<mirivar datafield=\"MiriExpireDate\"");
                            if (miriIDNBpos1 != -1) {
                                String afterUpdation = "<mirivar datafield=\"MiriExpireDate\" id=\"miriCardExpiryDate\">";
                                // The display expiry is inserted exactly as stored, without
                                // trimming.
                                afterUpdation += miriTable.getDisplayExpiry() + "</mirivar>";
                                pageHtml = pageHtml.substring(0,miriIDNBpos1) + afterUpdation + contentTag;
                            }
                        }
                    }
                }
                if (pageHtml.contains("[MiriImage,Image1]")) {
                    // String.replace swaps every occurrence of the placeholder for a data URI. It
                    // uses the table's base64 value, or a default drawable encoded by MiriUtil
                    // when that value is null.
                    pageHtml = pageHtml.replace("[MiriImage,Image1]", "data:image/bmp;base64,"+((miriTable.getImage1()==null)?MiriUtil.getDefaultImageString(MiriBasicActivity.this,R.drawable.miri_android_default,Bitmap.CompressFormat.JPEG):miriTable.getImage1()));
                }
                if (pageHtml.contains("[MiriImage,ICON1]")) {
                    // With no stored icon, the default drawable depends on the product: one icon
                    // for MiriCard and another for all other products.
                    pageHtml = pageHtml.replace("[MiriImage,ICON1]", "data:image/bmp;base64,"+((miriTable.getIcon1()==null)?MiriUtil.getDefaultImageString(MiriBasicActivity.this,miriTable.getMiriProduct().equals(MiriProduct.MiriCard)?R.drawable.lauuncher_card_icon:R.drawable.lauuncher_id_icon,Bitmap.CompressFormat.PNG):miriTable.getIcon1()));
                }
                if (pageHtml.contains("[MiriImage,ICON2]")) {
                    pageHtml = pageHtml.replace("[MiriImage,ICON2]", "data:image/bmp;base64,"+((miriTable.getIcon2()==null)?MiriUtil.getDefaultImageString(MiriBasicActivity.this,R.drawable.icon2,Bitmap.CompressFormat.PNG):miriTable.getIcon2()));
                }

                if (pageHtml.contains("[MiriImage,DefaultImage]")) {
                    pageHtml = pageHtml.replace("[MiriImage,DefaultImage]", "data:image/bmp;base64,"+MiriUtil.getDefaultImageString(MiriBasicActivity.this,R.drawable.miri_android_default,Bitmap.CompressFormat.JPEG));
                }
                returnValue = pageHtml;
            }

            // This parse runs whenever the page map is non-null, even when fileName was missing.
            // Its result does not change the HTML already built.
            DocumentBuilder builder;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity references are kept as nodes rather than expanded into their text.
                factory.setExpandEntityReferences(false);
                builder = factory.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(miriTable.getXmlTemplate()));
                Document doc = builder.parse(is);
                XPathFactory xpfactory = XPathFactory.newInstance();
                XPath xpath = xpfactory.newXPath();
                XPathExpression expr = xpath.compile("//product");
                // The //product expression returns the first product element in document order, at
                // any depth.
                Node node = (Node)expr.evaluate(doc, XPathConstants.NODE);

                if (node != null) {
                    Node attr = node.getAttributes().getNamedItem("UserFullName");
                    // Rewrites the table's name, with each '+' becoming a space ("A+B" becomes "A
                    // B"). generateQRCode called after updatePage therefore uses this name. A
                    // product element without UserFullName makes attr null, which is dereferenced
                    // here.
                    miriTable.setUserFullName(attr.getNodeValue().replace("+"," "));
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return returnValue;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Landscape is requested again on each resume as well as in onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
