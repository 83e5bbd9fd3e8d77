/*
 * Collects static helpers for an Android app. It has a background network check that combines the
 * platform's connectivity state with an HTTP probe made through _makeSimpleHttpRequest, which can
 * resolve the host itself through the DNS helpers first. It also has an MD5 hex digest, parsing of
 * short duration codes into localized text, stack-trace dumps, a pair of ISO 4217 lookup maps,
 * image fitting, display size, same-day checks, styled toasts and hex digit parsing. Network
 * checks share one single-thread executor, so they run one after another in submission order. The
 * two currency maps are filled together by initMaps on the first lookup and are reused after that.
 */
package com.telmevik.floatingnotekeeper.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.telmevik.floatingnotekeeper.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Every member is static, and the class is final, so it cannot be extended.
 */
public final class CommonUtils {

    /**
     * One worker thread shared by every isNetworkAvailable call, so a slow probe delays every
     * check queued behind it. Nothing in this class shuts it down.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Style codes for showToast's val argument. The switch there matches the literal values 0 to
     * 5, so a changed value here no longer lines up with its case. The fields are public and not
     * final, so any caller can reassign them.
     */
    public static int DEFAULT_SHORT = 0;
    public static int DEFAULT_LONG = 1;
    public static int OK_GREEN = 2;
    public static int ERR_RED = 3;
    public static int GRAY_SHORT = 4;
    public static int GRAY_LONG = 5;


    /**
     * Returns a Task that completes on the shared executor. Without the reachability flag, the
     * result is only whether the active network reports connected. With it, the result is true
     * only when the network is connected and the first probe URL that answered returned a
     * non-empty body. Because the loop stops at the first answer, an endpoint that replies with an
     * empty body also ends the probing and gives false.
     */
    public static Task<Boolean> isNetworkAvailable(final Context context, final boolean checkForExternalReachability) {
        return Tasks.call(executor, () -> {
            boolean ok = false;
            // getActiveNetworkInfo can return null when no network is active, which is why every
            // later use of it is guarded by a null check.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if((activeNetworkInfo != null) && (activeNetworkInfo.isConnected())){
                ok = true;
            }

            System.err.println("activeNetworkInfo != null " + (activeNetworkInfo != null));
            System.err.println("activeNetworkInfo.isConnected()" + ((activeNetworkInfo != null) && activeNetworkInfo.isConnected()));

            if(checkForExternalReachability){

                String resp = "";
                // Passed as the HTTP method. _makeSimpleHttpRequest reads a body only for GET and
                // POST.
                final String UNSAFE_MODE = "GET";


                // The order matters: only the first endpoint that answers without an exception is
                // used, and the rest are not contacted.
                String urlList[] = {
                        "https://ipinfo.io/ip",
                        "http://www.google.com/",
                        "http://checkip.dyndns.org/",
                        "http://bot.whatismyipaddress.com/"


                };

                String urlFinal = "";
                Exception lastError = null;
                boolean reached = false;
                // try the endpoints one after another until one answers
                for(String test : urlList){
                    try {
                        urlFinal = test;
                        // forceNoDnsLookups is false, so the URL's host name is used as written.
                        // The empty payload is harmless because only the POST branch writes a
                        // payload.
                        resp = _makeSimpleHttpRequest(test, UNSAFE_MODE, "", true, false);
                        // Set only after the request returned without throwing, so a thrown
                        // timeout or I/O error moves on to the next URL.
                        reached = true;
                        break;
                    } catch (Exception e) {
                        lastError = e;
                    }
                }
                // lastError is not null here, because the list is not empty and each failed
                // attempt stored its exception before the loop ended.
                if(!reached){
                    lastError.printStackTrace();
                    resp = "";
                }
                System.out.println(" " + UNSAFE_MODE + " " + urlFinal + " ====> " + resp);

                // The connection state is required again here, so a successful probe alone cannot
                // make the result true. resp is null when the answering endpoint sent an empty
                // body, and TextUtils.isEmpty counts null as empty.
                if((activeNetworkInfo != null) && (activeNetworkInfo.isConnected()) && !TextUtils.isEmpty(resp)){
                    ok = true;
                }else{
                    ok = false;
                }
                System.err.println("!response.equals(\"\")" + !TextUtils.isEmpty(resp));

            }

            return ok;
        });

    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes of input as 32 lowercase hex characters, or null
     * when the algorithm or charset is unavailable. A null input throws a NullPointerException,
     * which this method does not catch.
     */
    public static String getMd5(String input)
    {
        try {

            // Static getInstance method is called with hashing MD5
            MessageDigest md = MessageDigest.getInstance("MD5");

            // digest() method is called to calculate message digest
            //  of an input digest() return array of byte
            byte[] messageDigest = md.digest(input.getBytes( "UTF-8"));

            StringBuffer sb = new StringBuffer();
            // Convert message digest into hex value
            for(int i=0; i<messageDigest.length; i++){
                // The & 0xFF turns the signed byte into 0..255, and OR-ing with 0x100 forces three
                // hex digits, so substring(1,3) keeps the leading zero. Byte 0x0A becomes 0x10A,
                // then "10a", then "0a". Byte -1 becomes 0x1FF, then "1ff", then "ff".
                sb.append( Integer.toHexString((messageDigest[i] & 0xFF) | 0x100).substring(1,3));
            }
            String hashtext = sb.toString();

            return hashtext;
        }

        // For specifying wrong message digest algorithms
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Returns only the host part of the URI, without port or user info. getHost returns null when
     * the URI has no host, for example for a relative reference. Text that is not a valid URI
     * throws URISyntaxException.
     */
    public static String _getDomainFromFullURL (final String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        return domain;
    }

    /**
     * Drops the first dot-separated label and joins the rest with dots: "a.b.c" gives "b.c". A
     * name without a dot gives "". split discards trailing empty strings, so "a.b." gives "b",
     * while a leading dot leaves an empty first label that is the one dropped: ".a.b" gives "a.b".
     */
    public static String _getRightSideOfStringSplitByFirstDot_TopDomainOfSubDomain(String domain){

        String[] domainParts = domain.split("\\.");

        String newDomain = "";
        // Starts at 1 to skip the first label. The dot is added only between labels and never
        // after the last one.
        for(int i = 1; i < domainParts.length; i++){
            newDomain += domainParts[i];
            if(i < domainParts.length - 1){
                newDomain += ".";
            }
        }

        return newDomain;
    }

    /**
     * Tries the full host first. Only if that fails, and the name has a dot that is not at either
     * end, it tries once more with the first label removed. Only one level is removed:
     * "a.b.example.com" falls back to "b.example.com", never "example.com". A failure that is not
     * retried, or of the second lookup, is rethrown.
     */
    public static String _makeDnsLookupForDomainOrFallbackTopdomain(String domain) throws UnknownHostException {

        String domainResolved = "";
        try{
            System.out.println("dns probe with fallback to top-domain [0]: " + domain + " = " + "...");
            // The result is an address literal in text form, not a host name. Callers that
            // substitute it into a URL get an address-based URL.
            domainResolved = _makeDnsLookupForDomain(domain);
            System.out.println("dns probe with fallback to top-domain [0]: " + domain + " = " + domainResolved);
        }catch (UnknownHostException e) {
            if(domain.contains(".") && !domain.endsWith(".") && !domain.startsWith(".")){
                domain = _getRightSideOfStringSplitByFirstDot_TopDomainOfSubDomain(domain);
                System.out.println("dns probe with fallback to top-domain [1]: " + domain + " = " + "...");
                try{
                    domainResolved = _makeDnsLookupForDomain(domain);
                    System.out.println("dns probe with fallback to top-domain [1]: " + domain + " = " + domainResolved);
                }catch (UnknownHostException e1){
                    // A failure of the fallback lookup reports the shortened name, not the name
                    // that was first requested.
                    throw e1;
                }
            }else{
                throw e;
            }
        }
        return domainResolved;
    }

    /**
     * Resolves the name and returns one of its addresses in text form. When there are several
     * addresses, one is chosen uniformly at random, so repeated calls for the same name can return
     * different addresses.
     */
    public static String _makeDnsLookupForDomain(String domain) throws UnknownHostException {
        String resolved = "";
        InetAddress[] resolvedAddressArray = InetAddress.getAllByName(domain);
        int minIndexLB = 0;
        int maxIndexUB = resolvedAddressArray.length - 1;
        int target = 0;
        if(resolvedAddressArray.length == 1){
            target = minIndexLB;
        }else if(resolvedAddressArray.length > 1){
            Random random = new Random();
            // nextInt(n) returns 0..n-1. With 3 addresses, maxIndexUB is 2 and the bound is 2 - 0
            // + 1 = 3, so target is 0, 1 or 2.
            target = minIndexLB+ random.nextInt((maxIndexUB - minIndexLB + 1));
        }else {
            // An empty result is reported with the same exception type the lookup itself throws,
            // so callers such as the fallback method handle both cases in one catch.
            throw new UnknownHostException("Retrieved 0 addresses for this host: " + domain);
        }

        InetAddress selectedAddressResolution = resolvedAddressArray[target];
        resolved = selectedAddressResolution.getHostAddress();
        return resolved;
    }

    public static String _makeSimpleHttpRequest(String fullURL, String method, String payload,
                                                boolean ignoreSslErrors, boolean forceNoDnsLookups) throws MalformedURLException, IOException, NotImplementedException {

        String responseString = "";

        // Declared before the try so that the finally block can close whatever was opened. Any of
        // them may still be null there, depending on how far the request got.
        HttpURLConnection conn = null;
        BufferedReader br = null;
        InputStreamReader in = null;
        InputStream inpStr = null;
        OutputStream os = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;


        try {

            URL url = null;
            if (!forceNoDnsLookups) {
                url = new URL(fullURL);
            }else{
                // The host is resolved here and written into the URL text in place of its name, so
                // the connection is opened to that address instead of being resolved by the
                // connection.
                String domain = CommonUtils._getDomainFromFullURL(fullURL);
                String domainResolved = CommonUtils._makeDnsLookupForDomainOrFallbackTopdomain(domain);
                // String.replace changes every occurrence of the host text in the URL, including
                // any in the path or query, not only the authority.
                String urlNew = fullURL.replace(domain, domainResolved);
                url = new URL(urlNew);
            }

            conn = (HttpURLConnection) url.openConnection();
            // Upper-casing lets "get" or "post" match the switch cases. A name that
            // setRequestMethod rejects, such as "PATCH", fails there with a ProtocolException,
            // which takes the IOException branch and is rethrown.
            String httpMethod = method.toUpperCase();
            conn.setRequestMethod(httpMethod);
            conn.setInstanceFollowRedirects(true);
            // The connect step may take up to 5 seconds and each read may wait up to 10 seconds.
            // When either expires, a SocketTimeoutException is raised, caught below and rethrown.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(5000);

            if(fullURL.toLowerCase().startsWith("https") && ignoreSslErrors && conn instanceof HttpsURLConnection){
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, null, new SecureRandom());
                ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
            }

            // only GET and POST are supported
            switch (httpMethod) {
                case "POST":

                    os = conn.getOutputStream();

                    // No charset is given, so the payload is encoded with the platform's default
                    // charset.
                    osw = new OutputStreamWriter(os);
                    bw = new BufferedWriter(osw);

                    bw.write(payload);
                    // The flush pushes the buffered payload into the connection's stream before
                    // getInputStream sends the request and reads the reply.
                    bw.flush();

                    inpStr = conn.getInputStream();
                    in = new InputStreamReader(inpStr);
                    br = new BufferedReader(in);

                    // The first line is read on its own so the joined text has no leading "\n". On
                    // an empty body this is null, the loop ends at once, and null is returned.
                    responseString = br.readLine();
                    String line;
                    while((line = br.readLine()) != null) {
                        responseString += "\n" + line;
                    }

                    break;
                case "GET":

                    inpStr = conn.getInputStream();
                    in = new InputStreamReader(inpStr);
                    br = new BufferedReader(in);

                    responseString = br.readLine();
                    // line is the variable declared in the POST case. Switch cases share one scope,
                    // so removing or moving that declaration stops this case from compiling.
                    while((line = br.readLine()) != null) {
                        responseString += "\n" + line;
                    }

                    break;
                default:
                    // Reached for methods that setRequestMethod accepts but this switch does not
                    // handle, such as DELETE. The exception is unchecked and is rethrown by its
                    // catch below.
                    throw new NotImplementedException("This http method is not implemented here: "+httpMethod);
            }

        } catch (SocketTimeoutException ste) {
            // SocketTimeoutException is a subclass of IOException. Catching it first keeps
            // timeouts out of the cleartext retry below and rethrows them unchanged.
            ste.printStackTrace();
            throw ste;
        } catch (IOException e) {
            e.printStackTrace();

            if(e.getMessage().toLowerCase().startsWith("cleartext HTTP traffic to".toLowerCase())
                    &&
                    e.getMessage().toLowerCase().contains("not permitted".toLowerCase()) &&
                    fullURL.toLowerCase().startsWith("http://")
            ) {

                fullURL = "https://" + fullURL.substring("http://".length(), fullURL.length());
                System.err.println("RETRY WITH "+fullURL);
                // The nested call opens and closes its own connection. This call's finally block
                // then closes only the objects this call opened.
                responseString = _makeSimpleHttpRequest(fullURL, method, payload, ignoreSslErrors, forceNoDnsLookups);
            }else{
                throw e;
            }

        } catch (NoSuchAlgorithmException e) {
            // These failures are only printed. The method falls through to return responseString,
            // which is still "" because no body was read before the failure.
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NotImplementedException e) {
            // NotImplementedException is unchecked. It is caught here only to print it, then
            // passed on to the caller.
            e.printStackTrace();
            throw e;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } finally {
            // Readers and writers are closed before the streams they wrap. Each close has its own
            // catch, so a null reference or a failing close does not stop the remaining closes.
            try {
                try { br.close(); } catch (Exception e) {}
                try { in.close(); } catch (Exception e) {}
                try { inpStr.close(); } catch (Exception e) {}
                try { bw.close(); } catch (Exception e) {}
                try { osw.close(); } catch (Exception e) {}
                try { os.close(); } catch (Exception e) {}

            } catch (Exception e) {
            }
            // conn is null when building the URL failed, and the empty catch absorbs the resulting
            // exception.
            try { conn.disconnect(); } catch (Exception e) {}
        }

        return responseString;
    }

    /**
     * Turns a short duration code into localized text: "P1W" gives "1 " plus the singular week
     * word, and "P12M" gives "12 " plus the plural month word. Only three- or four-character codes
     * are parsed, and the first character is not checked. Any other length, a non-numeric count or
     * a unit other than D, W or M returns the input unchanged, and a null input is returned as
     * null through the catch.
     */
    public static String translatePaymentPerio(final String durationString, Context context){

        String ret = durationString;
        try{

            int subStrIndStart = 1;
            int subStrIndEnd = 1;
            // A length of 3 takes the digit at index 1, and a length of 4 takes the two digits at
            // indexes 1 and 2. For "P12M", subStrIndEnd is 3, valStr is "12" and valField is "M".
            if(durationString.length() == "P_X".length()){
                subStrIndEnd = 2;
            }else if(durationString.length() == "P__X".length()){
                subStrIndEnd = 3;
            }else{
                return ret;
            }
            String valStr = durationString.substring(subStrIndStart, subStrIndEnd);
            // The unit letter is upper-cased, so "p3d" gives the same result as "P3D".
            String valField = durationString.substring(subStrIndEnd).toUpperCase();
            // A count such as "1a" throws a NumberFormatException, which the empty catch absorbs,
            // leaving ret equal to the input.
            int val = Integer.parseInt(valStr);
            switch (valField){
                case "D":
                    // Counts of 1 or less, including 0 and negative numbers such as the one in
                    // "P-1D", use the singular word.
                    if(val > 1){
                        ret = val + " " + context.getResources().getString(R.string.words_days);
                    }else{
                        ret = val + " " + context.getResources().getString(R.string.words_day);
                    }
                    break;
                case "W":
                    if(val > 1){
                        ret = val + " " + context.getResources().getString(R.string.words_weeks);
                    }else{
                        ret = val + " " + context.getResources().getString(R.string.words_week);
                    }
                    break;
                case "M":
                    if(val > 1){
                        ret = val + " " + context.getResources().getString(R.string.words_months);
                    }else{
                        ret = val + " " + context.getResources().getString(R.string.words_month);
                    }
                    break;
            }
        }catch (Exception e){ }

        return ret;
    }

    public static String getThreadInvocationTrace(){
        // -1 means no row limit.
        return getThreadInvocationTrace(-1);
    }

    /**
     * Lists the current thread's frames, innermost first, one per line, each as class.method with
     * its file and line number. The trace machinery and this method itself appear near the top. A
     * maxRows of zero or less keeps all frames, and a positive value keeps only the first maxRows
     * frames.
     */
    public static String getThreadInvocationTrace(int maxRows){
        String report = "";
        StackTraceElement[] av = Thread.currentThread().getStackTrace();

        int rows = 0;
        for(StackTraceElement item : av){
            report += " --- " + item.getClassName() +"."+item.getMethodName() +  " : File:"+item.getFileName()+" Ln:"+item.getLineNumber()+"";
            report += "\n";
            rows++;
            // The count is checked after the frame is appended, so with maxRows 3 the loop stops
            // right after writing the third frame.
            if(maxRows > 0 && rows >= maxRows){
                break;
            }
        }
        return report;
    }

    public static void printCurrentStackTrace(){
        // Uses the overload without a limit, so the whole trace is printed, including this
        // method's own frame.
        System.out.println("STACK_TRACE_INFORMATION: \n " + getThreadInvocationTrace());
    }


    /**
     * Lookup by numeric ISO 4217 code and lookup by alphabetic code. Both start empty and are
     * filled together by initMaps on first use. Both hold the same CurrencyDetails objects.
     */
    private static HashMap<Integer, CurrencyDetails> currencyMap = new HashMap<>();
    private static HashMap<String, CurrencyDetails> currencyMapString = new HashMap<>();

    /**
     * A plain holder with public mutable fields. The maps hand out the same instance on every
     * lookup, so a caller that changes a field changes it for all later lookups.
     */
    public static class CurrencyDetails{
        public CurrencyDetails(int currencyCode, String currencyNameShort, String currencyNameLong, String[] currencyLands) {
            this.currencyCode = currencyCode;
            this.currencyNameShort = currencyNameShort;
            this.currencyNameLong = currencyNameLong;
            this.currencyLands = currencyLands;
        }

        /**
         * Numeric code, equal to the key the entry is stored under in currencyMap.
         */
        public int currencyCode;
        /**
         * Three-letter alphabetic code. It is the key in currencyMapString, and that lookup is
         * case-sensitive.
         */
        public String currencyNameShort;
        public String currencyNameLong;
        /**
         * Upper-case names of the places that use the currency. The array is stored as passed,
         * without a copy.
         */
        public String[] currencyLands;
    }

    /**
     * Fills both maps only when both are empty, so every call after the first does nothing. The
     * alphabetic map is built from the numeric one, so an entry added to the numeric table below
     * becomes available through both lookups.
     */
    private static void initMaps() {
        if(currencyMap.size() == 0 && currencyMapString.size() == 0){

            // Each key repeats the code given to its CurrencyDetails. put replaces an existing
            // entry, so a repeated key would silently keep only the later entry.
            currencyMap.put(8, new CurrencyDetails(8, "ALL", "Lek", new String[]{"ALBANIA"}));
            currencyMap.put(12, new CurrencyDetails(12, "DZD", "Algerian Dinar", new String[]{"ALGERIA"}));
            currencyMap.put(32, new CurrencyDetails(32, "ARS", "Argentine Peso", new String[]{"ARGENTINA"}));
            currencyMap.put(36, new CurrencyDetails(36, "AUD", "Australian Dollar", new String[]{"AUSTRALIA", "CHRISTMAS ISLAND", "COCOS (KEELING) ISLANDS (THE)", "HEARD ISLAND AND McDONALD ISLANDS", "KIRIBATI", "NAURU", "NORFOLK ISLAND", "TUVALU"}));
            currencyMap.put(44, new CurrencyDetails(44, "BSD", "Bahamian Dollar", new String[]{"BAHAMAS (THE)"}));
            currencyMap.put(48, new CurrencyDetails(48, "BHD", "Bahraini Dinar", new String[]{"BAHRAIN"}));
            currencyMap.put(50, new CurrencyDetails(50, "BDT", "Taka", new String[]{"BANGLADESH"}));
            currencyMap.put(51, new CurrencyDetails(51, "AMD", "Armenian Dram", new String[]{"ARMENIA"}));
            currencyMap.put(52, new CurrencyDetails(52, "BBD", "Barbados Dollar", new String[]{"BARBADOS"}));
            currencyMap.put(60, new CurrencyDetails(60, "BMD", "Bermudian Dollar", new String[]{"BERMUDA"}));
            currencyMap.put(64, new CurrencyDetails(64, "BTN", "Ngultrum", new String[]{"BHUTAN"}));
            currencyMap.put(68, new CurrencyDetails(68, "BOB", "Boliviano", new String[]{"BOLIVIA (PLURINATIONAL STATE OF)"}));
            currencyMap.put(72, new CurrencyDetails(72, "BWP", "Pula", new String[]{"BOTSWANA"}));
            currencyMap.put(84, new CurrencyDetails(84, "BZD", "Belize Dollar", new String[]{"BELIZE"}));
            currencyMap.put(90, new CurrencyDetails(90, "SBD", "Solomon Islands Dollar", new String[]{"SOLOMON ISLANDS"}));
            currencyMap.put(96, new CurrencyDetails(96, "BND", "Brunei Dollar", new String[]{"BRUNEI DARUSSALAM"}));
            currencyMap.put(104, new CurrencyDetails(104, "MMK", "Kyat", new String[]{"MYANMAR"}));
            currencyMap.put(108, new CurrencyDetails(108, "BIF", "Burundi Franc", new String[]{"BURUNDI"}));
            currencyMap.put(116, new CurrencyDetails(116, "KHR", "Riel", new String[]{"CAMBODIA"}));
            currencyMap.put(124, new CurrencyDetails(124, "CAD", "Canadian Dollar", new String[]{"CANADA"}));
            currencyMap.put(132, new CurrencyDetails(132, "CVE", "Cabo Verde Escudo", new String[]{"CABO VERDE"}));
            currencyMap.put(136, new CurrencyDetails(136, "KYD", "Cayman Islands Dollar", new String[]{"CAYMAN ISLANDS (THE)"}));
            currencyMap.put(144, new CurrencyDetails(144, "LKR", "Sri Lanka Rupee", new String[]{"SRI LANKA"}));
            currencyMap.put(152, new CurrencyDetails(152, "CLP", "Chilean Peso", new String[]{"CHILE"}));
            currencyMap.put(156, new CurrencyDetails(156, "CNY", "Yuan Renminbi", new String[]{"CHINA"}));
            currencyMap.put(170, new CurrencyDetails(170, "COP", "Colombian Peso", new String[]{"COLOMBIA"}));
            currencyMap.put(174, new CurrencyDetails(174, "KMF", "Comoro Franc", new String[]{"COMOROS (THE)"}));
            currencyMap.put(188, new CurrencyDetails(188, "CRC", "Costa Rican Colon", new String[]{"COSTA RICA"}));
            currencyMap.put(191, new CurrencyDetails(191, "HRK", "Kuna", new String[]{"CROATIA"}));
            currencyMap.put(192, new CurrencyDetails(192, "CUP", "Cuban Peso", new String[]{"CUBA"}));
            currencyMap.put(203, new CurrencyDetails(203, "CZK", "Czech Koruna", new String[]{"CZECH REPUBLIC (THE)"}));
            currencyMap.put(208, new CurrencyDetails(208, "DKK", "Danish Krone", new String[]{"DENMARK", "FAROE ISLANDS (THE)", "GREENLAND"}));
            currencyMap.put(214, new CurrencyDetails(214, "DOP", "Dominican Peso", new String[]{"DOMINICAN REPUBLIC (THE)"}));
            currencyMap.put(222, new CurrencyDetails(222, "SVC", "El Salvador Colon", new String[]{"EL SALVADOR"}));
            currencyMap.put(230, new CurrencyDetails(230, "ETB", "Ethiopian Birr", new String[]{"ETHIOPIA"}));
            currencyMap.put(232, new CurrencyDetails(232, "ERN", "Nakfa", new String[]{"ERITREA"}));
            currencyMap.put(238, new CurrencyDetails(238, "FKP", "Falkland Islands Pound", new String[]{"FALKLAND ISLANDS (THE) [MALVINAS]"}));
            currencyMap.put(242, new CurrencyDetails(242, "FJD", "Fiji Dollar", new String[]{"FIJI"}));
            currencyMap.put(262, new CurrencyDetails(262, "DJF", "Djibouti Franc", new String[]{"DJIBOUTI"}));
            currencyMap.put(270, new CurrencyDetails(270, "GMD", "Dalasi", new String[]{"GAMBIA (THE)"}));
            currencyMap.put(292, new CurrencyDetails(292, "GIP", "Gibraltar Pound", new String[]{"GIBRALTAR"}));
            currencyMap.put(320, new CurrencyDetails(320, "GTQ", "Quetzal", new String[]{"GUATEMALA"}));
            currencyMap.put(324, new CurrencyDetails(324, "GNF", "Guinea Franc", new String[]{"GUINEA"}));
            currencyMap.put(328, new CurrencyDetails(328, "GYD", "Guyana Dollar", new String[]{"GUYANA"}));
            currencyMap.put(332, new CurrencyDetails(332, "HTG", "Gourde", new String[]{"HAITI"}));
            currencyMap.put(340, new CurrencyDetails(340, "HNL", "Lempira", new String[]{"HONDURAS"}));
            currencyMap.put(344, new CurrencyDetails(344, "HKD", "Hong Kong Dollar", new String[]{"HONG KONG"}));
            currencyMap.put(348, new CurrencyDetails(348, "HUF", "Forint", new String[]{"HUNGARY"}));
            currencyMap.put(352, new CurrencyDetails(352, "ISK", "Iceland Krona", new String[]{"ICELAND"}));
            currencyMap.put(356, new CurrencyDetails(356, "INR", "Indian Rupee", new String[]{"BHUTAN", "INDIA"}));
            currencyMap.put(360, new CurrencyDetails(360, "IDR", "Rupiah", new String[]{"INDONESIA"}));
            currencyMap.put(364, new CurrencyDetails(364, "IRR", "Iranian Rial", new String[]{"IRAN (ISLAMIC REPUBLIC OF)"}));
            currencyMap.put(368, new CurrencyDetails(368, "IQD", "Iraqi Dinar", new String[]{"IRAQ"}));
            currencyMap.put(376, new CurrencyDetails(376, "ILS", "New Israeli Sheqel", new String[]{"ISRAEL"}));
            currencyMap.put(388, new CurrencyDetails(388, "JMD", "Jamaican Dollar", new String[]{"JAMAICA"}));
            currencyMap.put(392, new CurrencyDetails(392, "JPY", "Yen", new String[]{"JAPAN"}));
            currencyMap.put(398, new CurrencyDetails(398, "KZT", "Tenge", new String[]{"KAZAKHSTAN"}));
            currencyMap.put(400, new CurrencyDetails(400, "JOD", "Jordanian Dinar", new String[]{"JORDAN"}));
            currencyMap.put(404, new CurrencyDetails(404, "KES", "Kenyan Shilling", new String[]{"KENYA"}));
            currencyMap.put(408, new CurrencyDetails(408, "KPW", "North Korean Won", new String[]{"KOREA (THE DEMOCRATIC PEOPLE\u2019S REPUBLIC OF)"}));
            currencyMap.put(410, new CurrencyDetails(410, "KRW", "Won", new String[]{"KOREA (THE REPUBLIC OF)"}));
            currencyMap.put(414, new CurrencyDetails(414, "KWD", "Kuwaiti Dinar", new String[]{"KUWAIT"}));
            currencyMap.put(417, new CurrencyDetails(417, "KGS", "Som", new String[]{"KYRGYZSTAN"}));
            currencyMap.put(418, new CurrencyDetails(418, "LAK", "Kip", new String[]{"LAO PEOPLE\u2019S DEMOCRATIC REPUBLIC (THE)"}));
            currencyMap.put(422, new CurrencyDetails(422, "LBP", "Lebanese Pound", new String[]{"LEBANON"}));
            currencyMap.put(426, new CurrencyDetails(426, "LSL", "Loti", new String[]{"LESOTHO"}));
            currencyMap.put(430, new CurrencyDetails(430, "LRD", "Liberian Dollar", new String[]{"LIBERIA"}));
            currencyMap.put(434, new CurrencyDetails(434, "LYD", "Libyan Dinar", new String[]{"LIBYA"}));
            currencyMap.put(446, new CurrencyDetails(446, "MOP", "Pataca", new String[]{"MACAO"}));
            currencyMap.put(454, new CurrencyDetails(454, "MWK", "Kwacha", new String[]{"MALAWI"}));
            currencyMap.put(458, new CurrencyDetails(458, "MYR", "Malaysian Ringgit", new String[]{"MALAYSIA"}));
            currencyMap.put(462, new CurrencyDetails(462, "MVR", "Rufiyaa", new String[]{"MALDIVES"}));
            currencyMap.put(480, new CurrencyDetails(480, "MUR", "Mauritius Rupee", new String[]{"MAURITIUS"}));
            currencyMap.put(484, new CurrencyDetails(484, "MXN", "Mexican Peso", new String[]{"MEXICO"}));
            currencyMap.put(496, new CurrencyDetails(496, "MNT", "Tugrik", new String[]{"MONGOLIA"}));
            currencyMap.put(498, new CurrencyDetails(498, "MDL", "Moldovan Leu", new String[]{"MOLDOVA (THE REPUBLIC OF)"}));
            currencyMap.put(504, new CurrencyDetails(504, "MAD", "Moroccan Dirham", new String[]{"MOROCCO", "WESTERN SAHARA"}));
            currencyMap.put(512, new CurrencyDetails(512, "OMR", "Rial Omani", new String[]{"OMAN"}));
            currencyMap.put(516, new CurrencyDetails(516, "NAD", "Namibia Dollar", new String[]{"NAMIBIA"}));
            currencyMap.put(524, new CurrencyDetails(524, "NPR", "Nepalese Rupee", new String[]{"NEPAL"}));
            currencyMap.put(532, new CurrencyDetails(532, "ANG", "Netherlands Antillean Guilder", new String[]{"CURA\u00c7AO", "SINT MAARTEN (DUTCH PART)"}));
            currencyMap.put(533, new CurrencyDetails(533, "AWG", "Aruban Florin", new String[]{"ARUBA"}));
            currencyMap.put(548, new CurrencyDetails(548, "VUV", "Vatu", new String[]{"VANUATU"}));
            currencyMap.put(554, new CurrencyDetails(554, "NZD", "New Zealand Dollar", new String[]{"COOK ISLANDS (THE)", "NEW ZEALAND", "NIUE", "PITCAIRN", "TOKELAU"}));
            currencyMap.put(558, new CurrencyDetails(558, "NIO", "Cordoba Oro", new String[]{"NICARAGUA"}));
            currencyMap.put(566, new CurrencyDetails(566, "NGN", "Naira", new String[]{"NIGERIA"}));
            currencyMap.put(578, new CurrencyDetails(578, "NOK", "Norwegian Krone", new String[]{"BOUVET ISLAND", "NORWAY", "SVALBARD AND JAN MAYEN"}));
            currencyMap.put(586, new CurrencyDetails(586, "PKR", "Pakistan Rupee", new String[]{"PAKISTAN"}));
            currencyMap.put(590, new CurrencyDetails(590, "PAB", "Balboa", new String[]{"PANAMA"}));
            currencyMap.put(598, new CurrencyDetails(598, "PGK", "Kina", new String[]{"PAPUA NEW GUINEA"}));
            currencyMap.put(600, new CurrencyDetails(600, "PYG", "Guarani", new String[]{"PARAGUAY"}));
            currencyMap.put(604, new CurrencyDetails(604, "PEN", "Nuevo Sol", new String[]{"PERU"}));
            currencyMap.put(608, new CurrencyDetails(608, "PHP", "Philippine Peso", new String[]{"PHILIPPINES (THE)"}));
            currencyMap.put(634, new CurrencyDetails(634, "QAR", "Qatari Rial", new String[]{"QATAR"}));
            currencyMap.put(643, new CurrencyDetails(643, "RUB", "Russian Ruble", new String[]{"RUSSIAN FEDERATION (THE)"}));
            currencyMap.put(646, new CurrencyDetails(646, "RWF", "Rwanda Franc", new String[]{"RWANDA"}));
            currencyMap.put(654, new CurrencyDetails(654, "SHP", "Saint Helena Pound", new String[]{"SAINT HELENA", "ASCENSION AND TRISTAN DA CUNHA"}));
            currencyMap.put(682, new CurrencyDetails(682, "SAR", "Saudi Riyal", new String[]{"SAUDI ARABIA"}));
            currencyMap.put(690, new CurrencyDetails(690, "SCR", "Seychelles Rupee", new String[]{"SEYCHELLES"}));
            currencyMap.put(694, new CurrencyDetails(694, "SLL", "Leone", new String[]{"SIERRA LEONE"}));
            currencyMap.put(702, new CurrencyDetails(702, "SGD", "Singapore Dollar", new String[]{"SINGAPORE"}));
            currencyMap.put(704, new CurrencyDetails(704, "VND", "Dong", new String[]{"VIET NAM"}));
            currencyMap.put(706, new CurrencyDetails(706, "SOS", "Somali Shilling", new String[]{"SOMALIA"}));
            currencyMap.put(710, new CurrencyDetails(710, "ZAR", "Rand", new String[]{"LESOTHO", "NAMIBIA", "SOUTH AFRICA"}));
            currencyMap.put(728, new CurrencyDetails(728, "SSP", "South Sudanese Pound", new String[]{"SOUTH SUDAN"}));
            currencyMap.put(748, new CurrencyDetails(748, "SZL", "Lilangeni", new String[]{"SWAZILAND"}));
            currencyMap.put(752, new CurrencyDetails(752, "SEK", "Swedish Krona", new String[]{"SWEDEN"}));
            currencyMap.put(756, new CurrencyDetails(756, "CHF", "Swiss Franc", new String[]{"LIECHTENSTEIN", "SWITZERLAND"}));
            currencyMap.put(760, new CurrencyDetails(760, "SYP", "Syrian Pound", new String[]{"SYRIAN ARAB REPUBLIC"}));
            currencyMap.put(764, new CurrencyDetails(764, "THB", "Baht", new String[]{"THAILAND"}));
            currencyMap.put(776, new CurrencyDetails(776, "TOP", "Pa\u2019anga", new String[]{"TONGA"}));
            currencyMap.put(780, new CurrencyDetails(780, "TTD", "Trinidad and Tobago Dollar", new String[]{"TRINIDAD AND TOBAGO"}));
            currencyMap.put(784, new CurrencyDetails(784, "AED", "UAE Dirham", new String[]{"UNITED ARAB EMIRATES (THE)"}));
            currencyMap.put(788, new CurrencyDetails(788, "TND", "Tunisian Dinar", new String[]{"TUNISIA"}));
            currencyMap.put(800, new CurrencyDetails(800, "UGX", "Uganda Shilling", new String[]{"UGANDA"}));
            currencyMap.put(807, new CurrencyDetails(807, "MKD", "Denar", new String[]{"REPUBLIC OF NORTH MACEDONIA"}));
            currencyMap.put(818, new CurrencyDetails(818, "EGP", "Egyptian Pound", new String[]{"EGYPT"}));
            currencyMap.put(826, new CurrencyDetails(826, "GBP", "Pound Sterling", new String[]{"GUERNSEY", "ISLE OF MAN", "JERSEY", "UNITED KINGDOM OF GREAT BRITAIN AND NORTHERN IRELAND (THE)"}));
            currencyMap.put(834, new CurrencyDetails(834, "TZS", "Tanzanian Shilling", new String[]{"TANZANIA", "UNITED REPUBLIC OF"}));
            currencyMap.put(840, new CurrencyDetails(840, "USD", "US Dollar", new String[]{"AMERICAN SAMOA", "BONAIRE", "SINT EUSTATIUS AND SABA", "BRITISH INDIAN OCEAN TERRITORY (THE)", "ECUADOR", "EL SALVADOR", "GUAM", "HAITI", "MARSHALL ISLANDS (THE)", "MICRONESIA (FEDERATED STATES OF)", "NORTHERN MARIANA ISLANDS (THE)", "PALAU", "PANAMA", "PUERTO RICO", "TIMOR-LESTE", "TURKS AND CAICOS ISLANDS (THE)", "UNITED STATES MINOR OUTLYING ISLANDS (THE)", "UNITED STATES OF AMERICA (THE)", "VIRGIN ISLANDS (BRITISH)", "VIRGIN ISLANDS (U.S.)"}));
            currencyMap.put(858, new CurrencyDetails(858, "UYU", "Peso Uruguayo", new String[]{"URUGUAY"}));
            currencyMap.put(860, new CurrencyDetails(860, "UZS", "Uzbekistan Sum", new String[]{"UZBEKISTAN"}));
            currencyMap.put(882, new CurrencyDetails(882, "WST", "Tala", new String[]{"SAMOA"}));
            currencyMap.put(886, new CurrencyDetails(886, "YER", "Yemeni Rial", new String[]{"YEMEN"}));
            currencyMap.put(901, new CurrencyDetails(901, "TWD", "New Taiwan Dollar", new String[]{"TAIWAN (PROVINCE OF CHINA)"}));
            currencyMap.put(929, new CurrencyDetails(929, "MRU", "Ouguiya", new String[]{"MAURITANIA"}));
            currencyMap.put(930, new CurrencyDetails(930, "STN", "Dobra", new String[]{"SAO TOME AND PRINCIPE"}));
            currencyMap.put(931, new CurrencyDetails(931, "CUC", "Peso Convertible", new String[]{"CUBA"}));
            currencyMap.put(932, new CurrencyDetails(932, "ZWL", "Zimbabwe Dollar", new String[]{"ZIMBABWE"}));
            currencyMap.put(933, new CurrencyDetails(933, "BYN", "Belarussian Ruble", new String[]{"BELARUS"}));
            currencyMap.put(934, new CurrencyDetails(934, "TMT", "Turkmenistan New Manat", new String[]{"TURKMENISTAN"}));
            currencyMap.put(936, new CurrencyDetails(936, "GHS", "Ghana Cedi", new String[]{"GHANA"}));
            currencyMap.put(937, new CurrencyDetails(937, "VEF", "Bolivar", new String[]{"VENEZUELA (BOLIVARIAN REPUBLIC OF)"}));
            currencyMap.put(938, new CurrencyDetails(938, "SDG", "Sudanese Pound", new String[]{"SUDAN (THE)"}));
            currencyMap.put(940, new CurrencyDetails(940, "UYI", "Uruguay Peso en Unidades Indexadas (URUIURUI)", new String[]{"URUGUAY"}));
            currencyMap.put(941, new CurrencyDetails(941, "RSD", "Serbian Dinar", new String[]{"SERBIA"}));
            currencyMap.put(943, new CurrencyDetails(943, "MZN", "Mozambique Metical", new String[]{"MOZAMBIQUE"}));
            currencyMap.put(944, new CurrencyDetails(944, "AZN", "Azerbaijanian Manat", new String[]{"AZERBAIJAN"}));
            currencyMap.put(946, new CurrencyDetails(946, "RON", "Romanian Leu", new String[]{"ROMANIA"}));
            currencyMap.put(947, new CurrencyDetails(947, "CHE", "WIR Euro", new String[]{"SWITZERLAND"}));
            currencyMap.put(948, new CurrencyDetails(948, "CHW", "WIR Franc", new String[]{"SWITZERLAND"}));
            currencyMap.put(949, new CurrencyDetails(949, "TRY", "Turkish Lira", new String[]{"TURKEY"}));
            currencyMap.put(950, new CurrencyDetails(950, "XAF", "CFA Franc BEAC", new String[]{"CAMEROON", "CENTRAL AFRICAN REPUBLIC (THE)", "CHAD", "CONGO (THE)", "EQUATORIAL GUINEA", "GABON"}));
            currencyMap.put(951, new CurrencyDetails(951, "XCD", "East Caribbean Dollar", new String[]{"ANGUILLA", "ANTIGUA AND BARBUDA", "DOMINICA", "GRENADA", "MONTSERRAT", "SAINT KITTS AND NEVIS", "SAINT LUCIA", "SAINT VINCENT AND THE GRENADINES"}));
            currencyMap.put(952, new CurrencyDetails(952, "XOF", "CFA Franc BCEAO", new String[]{"BENIN", "BURKINA FASO", "C\u00d4TE D'IVOIRE", "GUINEA-BISSAU", "MALI", "NIGER (THE)", "SENEGAL", "TOGO"}));
            currencyMap.put(953, new CurrencyDetails(953, "XPF", "CFP Franc", new String[]{"FRENCH POLYNESIA", "NEW CALEDONIA", "WALLIS AND FUTUNA"}));
            currencyMap.put(960, new CurrencyDetails(960, "XDR", "SDR (Special Drawing Right)", new String[]{"INTERNATIONAL MONETARY FUND (IMF)\u00a0"}));
            currencyMap.put(965, new CurrencyDetails(965, "XUA", "ADB Unit of Account", new String[]{"MEMBER COUNTRIES OF THE AFRICAN DEVELOPMENT BANK GROUP"}));
            currencyMap.put(967, new CurrencyDetails(967, "ZMW", "Zambian Kwacha", new String[]{"ZAMBIA"}));
            currencyMap.put(968, new CurrencyDetails(968, "SRD", "Surinam Dollar", new String[]{"SURINAME"}));
            currencyMap.put(969, new CurrencyDetails(969, "MGA", "Malagasy Ariary", new String[]{"MADAGASCAR"}));
            currencyMap.put(970, new CurrencyDetails(970, "COU", "Unidad de Valor Real", new String[]{"COLOMBIA"}));
            currencyMap.put(971, new CurrencyDetails(971, "AFN", "Afghani", new String[]{"AFGHANISTAN"}));
            currencyMap.put(972, new CurrencyDetails(972, "TJS", "Somoni", new String[]{"TAJIKISTAN"}));
            currencyMap.put(973, new CurrencyDetails(973, "AOA", "Kwanza", new String[]{"ANGOLA"}));
            currencyMap.put(975, new CurrencyDetails(975, "BGN", "Bulgarian Lev", new String[]{"BULGARIA"}));
            currencyMap.put(976, new CurrencyDetails(976, "CDF", "Congolese Franc", new String[]{"CONGO (THE DEMOCRATIC REPUBLIC OF THE)"}));
            currencyMap.put(977, new CurrencyDetails(977, "BAM", "Convertible Mark", new String[]{"BOSNIA AND HERZEGOVINA"}));
            currencyMap.put(978, new CurrencyDetails(978, "EUR", "Euro", new String[]{"\u00c5LAND ISLANDS", "ANDORRA", "AUSTRIA", "BELGIUM", "CYPRUS", "ESTONIA", "EUROPEAN UNION", "FINLAND", "FRANCE", "FRENCH GUIANA", "FRENCH SOUTHERN TERRITORIES (THE)", "GERMANY", "GREECE", "GUADELOUPE", "HOLY SEE (THE)", "IRELAND", "ITALY", "LATVIA", "LITHUANIA", "LUXEMBOURG", "MALTA", "MARTINIQUE", "MAYOTTE", "MONACO", "MONTENEGRO", "NETHERLANDS (THE)", "PORTUGAL", "R\u00c9UNION", "SAINT BARTH\u00c9LEMY", "SAINT MARTIN (FRENCH PART)", "SAINT PIERRE AND MIQUELON", "SAN MARINO", "SLOVAKIA", "SLOVENIA", "SPAIN"}));
            currencyMap.put(979, new CurrencyDetails(979, "MXV", "Mexican Unidad de Inversion (UDI)", new String[]{"MEXICO"}));
            currencyMap.put(980, new CurrencyDetails(980, "UAH", "Hryvnia", new String[]{"UKRAINE"}));
            currencyMap.put(981, new CurrencyDetails(981, "GEL", "Lari", new String[]{"GEORGIA"}));
            currencyMap.put(984, new CurrencyDetails(984, "BOV", "Mvdol", new String[]{"BOLIVIA (PLURINATIONAL STATE OF)"}));
            currencyMap.put(985, new CurrencyDetails(985, "PLN", "Zloty", new String[]{"POLAND"}));
            currencyMap.put(986, new CurrencyDetails(986, "BRL", "Brazilian Real", new String[]{"BRAZIL"}));
            currencyMap.put(990, new CurrencyDetails(990, "CLF", "Unidad de Fomento", new String[]{"CHILE"}));
            currencyMap.put(994, new CurrencyDetails(994, "XSU", "Sucre", new String[]{"SISTEMA UNITARIO DE COMPENSACION REGIONAL DE PAGOS \"SUCRE\""}));
            currencyMap.put(997, new CurrencyDetails(997, "USN", "US Dollar (Next day)", new String[]{"UNITED STATES OF AMERICA (THE)"}));


            // If two entries shared an alphabetic code, the one iterated last would win, and
            // HashMap iteration has no fixed order.
            for(Map.Entry<Integer, CurrencyDetails> item : currencyMap.entrySet()){
                currencyMapString.put(item.getValue().currencyNameShort, item.getValue());
            }

        }
    }

    /**
     * Text that parseInt accepts, such as "978" or "0978", goes to the numeric overload and does
     * not fall back to the alphabetic map when the number is unknown. Text it rejects, such as
     * "EUR", " 978" or null, is looked up as an alphabetic code. HashMap accepts a null key, so
     * null returns null. Unknown codes return null.
     */
    public static CurrencyDetails transformCurrencyCodeISO4217toCurrencyDetails(final String currencyCode){
        // Needed because the catch path reads currencyMapString directly and does not go through
        // the numeric overload, which does its own initialization.
        initMaps();
        try{
            return transformCurrencyCodeISO4217toCurrencyDetails(Integer.parseInt(currencyCode));
        }catch (Exception e){
            return currencyMapString.get(currencyCode);
        }
    }

    /**
     * Returns null for numbers that are not in the table, such as 999.
     */
    public static CurrencyDetails transformCurrencyCodeISO4217toCurrencyDetails(final int currencyCode){
        initMaps();
        return currencyMap.get(currencyCode);
    }

    /**
     * Scales ogW x ogH to fit inside fitIntoW x fitIntoH while keeping the aspect ratio. A picture
     * that already fits is returned unscaled, never enlarged. Results are truncated to
     * int.
     */
    public static Point fitDimensions(int fitIntoW, int fitIntoH, int ogW, int ogH){
        Point res = new Point();
        System.out.println("FIT DIMENSIONS: fitIntoW " + fitIntoW + " fitIntoH " + fitIntoH + " ogW " + ogW + " ogH " + ogH);
        // The non-short-circuit & gives the same result as && here, because both operands are
        // plain comparisons without side effects.
        if(ogW <= fitIntoW & ogH <= fitIntoH){
            res.x = ogW;
            res.y = ogH;
        }else if(ogW > fitIntoW & ogH <= fitIntoH){
            res.x = fitIntoW;
            // The width is clamped and the height is scaled by the same factor. For 400x200 into
            // 200x300, the ratio is 2.0 and the height becomes 100.
            res.y = (int) (fitIntoW / (1.0f * ogW / ogH));
        }else if(ogW <= fitIntoW & ogH > fitIntoH){
            res.y = fitIntoH;
            // For 300x600 into 400x300, the height is clamped to 300 and the ratio of 0.5 gives a
            // width of 150.
            res.x = (int) (fitIntoH * (1.0f * ogW / ogH));
        }else if(ogW > fitIntoW & ogH > fitIntoH){
            // When both sides are too large, filling the width is tried first. For 800x400 into
            // 200x300, the ratio is 2.0 and hByW is 100, which fits, giving 200x100. For 400x800
            // into the same box, hByW is 400 and does not fit, but wByH is 150, giving 150x300.
            float ratio =1.0f * ogW / ogH;
            int hByW = (int) (fitIntoW / ratio);
            boolean heightByWidthFits = hByW <= fitIntoH;
            int wByH = (int) (fitIntoH * ratio);
            boolean widthByHeightFits = wByH <= fitIntoW;
            if(heightByWidthFits){
                res.x = fitIntoW;
                res.y = hByW;
            }else if(widthByHeightFits){
                res.x = wByH;
                res.y = fitIntoH;
            }else{
                // For positive sizes, if fitIntoW / ratio exceeds fitIntoH, then fitIntoH * ratio
                // is below fitIntoW, and truncation only lowers it further. One branch above
                // therefore fits, and this throw is not expected to be reached.
                throw new NotImplementedException("That shouldn't be possible");
            }
        }
        System.out.println("FIT DIMENSIONS: result w " + res.x + " result h " + res.y);

        return res;
    }

    /**
     * Returns the x value of the default display's size as reported by Display.getSize, in pixels.
     */
    public static int getPhoneDisplayWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Same lookup as getPhoneDisplayWidth, returning the y value instead.
     */
    public static int getPhoneDisplayHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Both fields are read in each calendar's own time zone, so this compares calendar dates, not
     * a 24-hour span: 23:59 and 00:01 of the next day give false, and the same day-of-year in
     * different years also gives false.
     */
    public static boolean areTwoCalendarDatesOnTheSameDay(Calendar calendar1, Calendar calendar2){
        return calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) &&
                calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }

    public static void showToast(final String message, final int val, final Context context){
        // Turns on the foreground log check and turns off the background one. These flags affect
        // only logging, not the toast.
        showToast(message, val, context, true, false);
    }

    @Deprecated
    public static boolean isAppOnForeground(final Context context) {
        // Checks the app by its own package name.
        return isAppOnForegroundByAppPackageName(context, context.getPackageName());
    }

    @Deprecated
    public static boolean isAppOnForegroundByAppPackageName(final Context context,
                                                            final String appPackageName) {
        // Looks for a process whose name is exactly appPackageName and whose importance is the
        // foreground level. A process running under a different name does not match. A null list
        // counts as not in the foreground.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos == null) {
            return false;
        }
        for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && processInfo.processName.equals(appPackageName)) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public static boolean isAppOnBackground(final Context context) {
        // Checks the app by its own package name.
        return isAppOnBackgroundByAppPackageName(context, context.getPackageName());
    }

    @Deprecated
    public static boolean isAppOnBackgroundByAppPackageName(final Context context,
                                                            final String appPackageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos == null) {
            return false;
        }
        for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            // IMPORTANCE_BACKGROUND is one exact level, so a matching process at any other
            // non-foreground level also returns false.
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                    && processInfo.processName.equals(appPackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param val = one of the constants in this class such as CommonUtils.DEFAULT_SHORT or ...LONG or OK_GREEN, ERR_RED, GRAY_SHORT, GRAY_LONG
     */
    public static void showToast(final String message, final int val, final Context context,
                                 final boolean showLongIfInForeground,
                                 final boolean showShortIfInForeground){

        // These checks only print a log line. They change neither whether the toast is shown nor
        // how it looks.
        if((showLongIfInForeground || showShortIfInForeground)){
            if(showLongIfInForeground && isAppOnForeground(context))
                System.out.println("App seems to be in foreground");

            if(showShortIfInForeground && isAppOnBackground(context))
                System.out.println("App seems to be in background");
        }

        // On API level 30 and later, getView returns null for text toasts, so the styling below is
        // limited to earlier versions. Here every code gives a plain short toast, and val,
        // including the long durations, is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // USING DEFAULT TOAST
            System.err.println("USING DEFAULT TOAST INSTEAD: --- Custom toast views are deprecated. Apps can create a standard text toast with the makeText(android.content.Context, java.lang.CharSequence, int)");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }else{
            // No default case, so below API level 30 a val outside 0 to 5 shows no toast at all.
            switch (val){
                case 0: // DEFAULT_SHORT
                    // toast is declared here and only assigned in the later cases, which share
                    // this switch scope. Moving or removing this declaration stops those cases
                    // from compiling.
                    Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    {
                        // The braces give each case its own v and textView. SRC_IN keeps the
                        // background drawable's shape and alpha and replaces its colour with the
                        // tint.
                        View v = toast.getView();
                        v.getBackground().setColorFilter(
                                context.getResources().getColor(R.color.lightgrayToastBg),
                                PorterDuff.Mode.SRC_IN);
                        // android.R.id.message is the text view inside the platform's default
                        // toast layout. That view is styled directly.
                        TextView textView = v.findViewById(android.R.id.message);
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }

                    toast.show();
                    break;
                case 1: // DEFAULT_LONG
                    // Same styling as DEFAULT_SHORT, with the long duration and the default text
                    // colour.
                    toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                    {
                        View v = toast.getView();
                        v.getBackground().setColorFilter(
                                context.getResources().getColor(R.color.lightgrayToastBg),
                                PorterDuff.Mode.SRC_IN);
                        TextView textView = v.findViewById(android.R.id.message);
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }
                    toast.show();
                    break;
                case 2: // OK_GREEN
                    // Short duration with green text on the light gray background.
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    {
                        View v = toast.getView();
                        v.getBackground().setColorFilter(
                                context.getResources().getColor(R.color.lightgrayToastBg),
                                PorterDuff.Mode.SRC_IN);
                        TextView textView = v.findViewById(android.R.id.message);
                        textView.setTextColor(context.getResources().getColor(R.color.greenToast));
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }

                    toast.show();
                    break;
                case 3: // ERR_RED
                    // Long duration with red text, so error messages stay visible longer than
                    // OK_GREEN messages.
                    toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                    {
                        View v = toast.getView();
                        v.getBackground().setColorFilter(
                                context.getResources().getColor(R.color.lightgrayToastBg),
                                PorterDuff.Mode.SRC_IN);
                        TextView textView = v.findViewById(android.R.id.message);
                        textView.setTextColor(context.getResources().getColor(R.color.redToast));
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }

                    toast.show();
                    break;
                case 4: // GRAY_SHORT
                    // Short duration with the text colour taken from R.color.colorBlack.
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    {
                        View v = toast.getView();
                        v.getBackground().setColorFilter(
                                context.getResources().getColor(R.color.lightgrayToastBg),
                                PorterDuff.Mode.SRC_IN);
                        TextView textView = v.findViewById(android.R.id.message);
                        textView.setTextColor(context.getResources().getColor(R.color.colorBlack));
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }

                    toast.show();
                    break;
                case 5: // GRAY_LONG
                    // Same styling as GRAY_SHORT, with the long duration.
                    toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                    {
                        View v = toast.getView();
                        v.getBackground().setColorFilter(
                                context.getResources().getColor(R.color.lightgrayToastBg),
                                PorterDuff.Mode.SRC_IN);
                        TextView textView = v.findViewById(android.R.id.message);
                        textView.setTextColor(context.getResources().getColor(R.color.colorBlack));
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }
                    toast.show();
                    break;
            }
        }
    }

    /**
     * Maps a lowercase hex digit to 0..15. Upper-case letters such as 'A' and every other
     * character return -1, so input with upper-case hex letters gives -1 for those characters.
     */
    public static int hexCharToInt(final char hexChar){
        switch (hexChar){
            case '0':
                return 0;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            case 'a':
                return 10;
            case 'b':
                return 11;
            case 'c':
                return 12;
            case 'd':
                return 13;
            case 'e':
                return 14;
            case 'f':
                return 15;
            default:
                return -1;
        }
    }
}
