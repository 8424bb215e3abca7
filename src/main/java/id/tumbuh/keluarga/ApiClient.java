/*
 * Wraps HTTPS calls to one fixed service host, keeping session cookies in memory and persisting
 * part of them through SecureSession. Each request goes through exchange, which builds the URL
 * with endpoint, sends the current cookie header, applies Set-Cookie replies with receiveCookies,
 * reads a size-capped body and turns non-2xx replies into ApiError. The other request methods pick
 * the method, body and content type; apart from the constructor, code touching the cookie map
 * holds the instance lock.
 */
package id.tumbuh.keluarga;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    static final String BASE = "https://app-service.example";
    static final String PARENT = "__Host-tumbuh_session";
    static final String CHILD = "__Host-tumbuh_child";
    static final String NONCE = "__Host-tumbuh_nonce";
    private final SecureSession store;
    private final Map<String,String> cookies = new LinkedHashMap<>();
    /**
     * Restores only the parent and child cookies from the stored "name=value; name=value" string,
     * and only when a value is exactly 64 lowercase hex characters; the nonce is never read back
     * from storage.
     */
    ApiClient(Context c){ store = new SecureSession(c); for (String part : store.load().split(";")){ int i=part.indexOf('='); if(i>0){ String k=part.substring(0,i).trim(), v=part.substring(i+1).trim(); if((k.equals(PARENT)||k.equals(CHILD)) && v.matches("[a-f0-9]{64}")) cookies.put(k,v);} } }
    synchronized boolean signedIn(){ return cookies.containsKey(PARENT)||cookies.containsKey(CHILD); }
    synchronized void clear(){ cookies.clear(); store.clear(); }
    /**
     * Joins every held cookie, the nonce included, in insertion order; with none held it returns
     * an empty string, and exchange then sends no Cookie header.
     */
    synchronized String cookieHeader(){ StringBuilder b=new StringBuilder(); for(Map.Entry<String,String> e:cookies.entrySet()){ if(b.length()>0) b.append("; "); b.append(e.getKey()).append('=').append(e.getValue()); } return b.toString(); }
    /**
     * A path must start with exactly one slash and hold no CR, LF or backslash, and the parsed URL
     * is checked again for protocol and host, so "//other" or "api/x" is refused.
     */
    static URL endpoint(String p) throws MalformedURLException { if(!p.startsWith("/")||p.startsWith("//")||p.contains("\r")||p.contains("\n")||p.contains("\\")) throw new MalformedURLException("Alamat layanan tidak valid."); URL u=new URL(BASE+p); if(!u.getProtocol().equals("https")||!u.getHost().equals("app-service.example")) throw new MalformedURLException("Alamat layanan tidak valid."); return u; }
    /**
     * Runs on every response, errors included, before the body is read. An empty value deletes the
     * cookie and a 64-hex value replaces it, while any other value is ignored. Only the parent and
     * child cookies are persisted, and if saving fails the whole session is wiped and the call
     * fails.
     */
    private void receiveCookies(HttpURLConnection c) throws IOException { synchronized(this){ for(Map.Entry<String,List<String>> h:c.getHeaderFields().entrySet()){ if(h.getKey()==null||!h.getKey().equalsIgnoreCase("Set-Cookie")) continue; for(String cookie:h.getValue()){ String pair=cookie.split(";",2)[0]; int i=pair.indexOf('='); if(i<0) continue; String n=pair.substring(0,i), v=pair.substring(i+1); if(!(n.equals(PARENT)||n.equals(CHILD)||n.equals(NONCE))) continue; if(v.isEmpty()) cookies.remove(n); else if(v.matches("[a-f0-9]{64}")) cookies.put(n,v);} } StringBuilder b=new StringBuilder(); for(String k:new String[]{PARENT,CHILD}) if(cookies.containsKey(k)){ if(b.length()>0)b.append("; "); b.append(k).append('=').append(cookies.get(k)); } try{store.save(b.toString());}catch(Exception e){clear();throw new IOException("Penyimpanan sesi aman belum tersedia di perangkat ini.");} } }
    private byte[] exchange(String path,String method,byte[] body,String ctype) throws Exception{
        HttpURLConnection c=(HttpURLConnection)endpoint(path).openConnection();
        // Redirects are not followed, so a 3xx reaches the status check below as an ApiError;
        // logout relies on this for 303.
        c.setInstanceFollowRedirects(false);c.setUseCaches(false);c.setConnectTimeout(15000);c.setReadTimeout(25000);
        c.setRequestMethod(method);c.setRequestProperty("Accept","application/json");c.setRequestProperty("Origin",BASE);c.setRequestProperty("User-Agent","Tumbuh-Native-Android/0.4.10");
        String ch=cookieHeader(); if(!ch.isEmpty())c.setRequestProperty("Cookie",ch);
        try{if(body!=null){c.setDoOutput(true);c.setRequestProperty("Content-Type",ctype);c.setFixedLengthStreamingMode(body.length);try(OutputStream o=c.getOutputStream()){o.write(body);}}
        int code=c.getResponseCode();receiveCookies(c);
        byte[] data;
        // getErrorStream may return null, which yields an empty body. The export path gets a 16
        // MiB cap and every other path 3 MiB.
        InputStream is = code>=400?c.getErrorStream():c.getInputStream(); data = is==null ? new byte[0] : readBounded(is, path.equals("/api/family/export") ? 16*1024*1024 : 3*1024*1024);
        // A JSON body's "error" field overrides the default message and its "code" is copied into
        // ApiError; a non-JSON body keeps the default and an empty code.
        if(code<200||code>=300){ String msg=code==401?"Sesi berakhir. Silakan masuk kembali.":code==409?"Data berubah di perangkat lain. Muat ulang dan coba lagi.":"Layanan belum berhasil merespons. Coba lagi."; String errCode=""; try{JSONObject j=new JSONObject(new String(data,StandardCharsets.UTF_8)); msg=j.optString("error",msg); errCode=j.optString("code");}catch(JSONException ignored){} throw new ApiError(code,msg,errCode);} return data;
        }catch(UnknownHostException|ConnectException e){throw new IOException("Tidak dapat terhubung ke app-service.example. Periksa koneksi internet lalu coba lagi.");}catch(SocketTimeoutException e){throw new IOException("Koneksi terlalu lama. Coba lagi sebentar.");}finally{c.disconnect();}}
    // Reads the whole stream up to limit bytes and always closes it.
    static byte[] readBounded(InputStream in, int limit) throws IOException {
        // The size is checked before writing, so exactly limit bytes passes; at a 3 MiB limit
        // (3,145,728), holding 3,145,000 bytes, a further 8,192-byte read fails.
        try(InputStream s=in; ByteArrayOutputStream b=new ByteArrayOutputStream()){ byte[] t=new byte[8192]; int n; while((n=s.read(t))!=-1){ if(b.size()+n>limit) throw new IOException("Berkas terlalu besar."); b.write(t,0,n);} return b.toByteArray(); }
    }
    /**
     * An .xlsx file is a ZIP archive, so a reply under four bytes or not starting with "PK" counts
     * as a failed export.
     */
    byte[] excel() throws Exception{byte[] b=exchange("/api/family/export","GET",null,null); if(b.length<4||b[0]!='P'||b[1]!='K')throw new IOException("Berkas Excel belum berhasil disiapkan."); return b;}
    JSONObject get(String p)throws Exception{return new JSONObject(new String(exchange(p,"GET",null,null),StandardCharsets.UTF_8));}
    JSONObject post(String p,JSONObject j)throws Exception{return new JSONObject(new String(exchange(p,"POST",j.toString().getBytes(StandardCharsets.UTF_8),"application/json"),StandardCharsets.UTF_8));}
    /**
     * A 303 reply counts as success, and finally clears both the in-memory and the stored session
     * whatever happens.
     */
    void logout()throws Exception{try{exchange("/api/auth/logout","POST",new byte[0],"application/json");}catch(ApiError e){if(e.status!=303)throw e;}finally{clear();}}
    byte[] image(String p)throws Exception{return exchange(p,"GET",null,null);}    JSONObject upload(JSONObject data,byte[] photo)throws Exception{return upload("/api/family",data,photo);}
    /**
     * The multipart body is built by hand: a "data" part with the JSON text, then a "photo" part
     * with the raw JPEG bytes. The boundary is a fixed prefix plus 32 hex digits from a random
     * UUID.
     */
    JSONObject upload(String path,JSONObject data,byte[] photo)throws Exception{String b="tumbuh"+UUID.randomUUID().toString().replace("-",""); ByteArrayOutputStream o=new ByteArrayOutputStream(); o.write(("--"+b+"\r\nContent-Disposition: form-data; name=\"data\"\r\nContent-Type: application/json\r\n\r\n"+data+"\r\n--"+b+"\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"anak.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8)); o.write(photo); o.write(("\r\n--"+b+"--\r\n").getBytes(StandardCharsets.UTF_8)); return new JSONObject(new String(exchange(path,"POST",o.toByteArray(),"multipart/form-data; boundary="+b),StandardCharsets.UTF_8));}
    static final class ApiError extends IOException { final int status; final String code; ApiError(int status,String message){this(status,message,"");} ApiError(int status,String message,String code){super(message);this.status=status;this.code=code;} }
}
