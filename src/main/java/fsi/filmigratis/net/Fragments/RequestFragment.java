/*
 * Lets the user send a film request and subscribe, and opens the app's Facebook and Telegram
 * pages. The greeting and requests use the username from the "CODICE" preferences, and both
 * network calls build their URL from the "api" preference with a placeholder default. The request
 * button sends the text with the username to request.php. The subscribe button, once the
 * GET_ACCOUNTS permission is granted, reads the first Google account name and sends it with the
 * device model and OS release to subscribe.php. Without the permission it asks for it and sends
 * nothing on that tap.
 */
package fsi.filmigratis.net.Fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import fsi.filmigratis.net.R;

public class RequestFragment extends Fragment{
    /**
     * Passed with the permission request so its result can be matched to this screen.
     */
    public static final int ACCOUNTS_REQUEST_CODE = 1024;
    private static final String TAG = "MainActivity";
    public static final String MY_PREFS_NAME = "CODICE";
    TextView nome;
    Button mIns,btnReq;
    Button fb,telegram;
    EditText requests;

    public RequestFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_requests,container,false);
        mIns = view.findViewById(R.id.inscriviti);
        fb = view.findViewById(R.id.fb);
        telegram = view.findViewById(R.id.telegram);
        btnReq = view.findViewById(R.id.reqc);
        SharedPreferences prefs = getContext().getSharedPreferences("CODICE", Context.MODE_PRIVATE);
        final String user = prefs.getString("username", "Unknown");
        nome = view.findViewById(R.id.ciaonome);
        requests = view.findViewById(R.id.request);
        nome.setText("Ciao "+user+", scrivi solo i titoli corretti dei film!");
        btnReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs more than 3 characters, the same limit as comments.
                if(requests.getText().length()>3){
                String requ = requests.getText().toString();
                Request(requ,user);
                requests.setText("");
                }else{
                    Toast.makeText(getContext(),"Testo devve essere piu di 3 caratteri",Toast.LENGTH_SHORT).show();
                }
            }
        });
        mIns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                    // The button is hidden and thanked before the request is sent; Subscribe's
                    // error path shows the button again.
                    mIns.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "Grazie per esserti iscritto!", Toast.LENGTH_LONG).show();
                    // Null when the device has no Google account.
                    String email = getAccount();
                    Subscribe(email);
                } else {
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, ACCOUNTS_REQUEST_CODE);

                }
            }
        });
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Tries the Facebook app with the fanpage id first; any exception falls back
                    // to the web page built from the facebook string.
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + getString(R.string.fanpage)));
                    startActivity(facebookIntent);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + getString(R.string.facebook))));
                }
            }
        });
        telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Tries the Telegram app's resolve link first, then the t.me web address with
                    // the same name.
                    Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + getString(R.string.telegram)));
                    startActivity(telegramIntent);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/" + getString(R.string.telegram))));
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Sends the email with the device model and OS release, all URI-encoded; a successful reply is
     * ignored.
     */
    private void Subscribe(String email){
        String model = android.os.Build.MODEL;
        String os = android.os.Build.VERSION.RELEASE;
        RequestQueue queue = Volley.newRequestQueue(getContext());
        SharedPreferences prefs = getContext().getSharedPreferences("CODICE", Context.MODE_PRIVATE);
        // The stored "api" base must end with a slash, as "api/subscribe.php" is appended
        // directly.
        String api = prefs.getString("api", "https://api.example/");
        String url = api+"api/subscribe.php?em="+Uri.encode(email)+"&MODEL="+Uri.encode(model)+"&OS="+Uri.encode(os);

        final StringRequest myReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Each call creates its own queue, so it is stopped once the reply arrives.
                queue.stop();
                // the response is not used
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                // The fragment may have left its activity by the time the error arrives.
                if (getContext() == null) {
                    return;
                }
                mIns.setVisibility(View.VISIBLE);
                Toast.makeText(getContext(),"Error, riprova piu tardi",Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(myReq);
    }
    /**
     * Sends a film request under the user's name; only the exact reply "OK" counts as success.
     */
    private void Request(String request,String user){
        RequestQueue queue = Volley.newRequestQueue(getContext());
        SharedPreferences prefs = getContext().getSharedPreferences("CODICE", Context.MODE_PRIVATE);
        String api = prefs.getString("api", "https://api.example/");
        String url = api+"api/request.php?user="+Uri.encode(user)+"&request="+Uri.encode(request);

        final StringRequest myReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                if (getContext() == null) {
                    return;
                }
                if(response.equals("OK")) {
                    Toast.makeText(getContext(),"Richiesta e stata inviata!",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getContext(),"Error, riprova piu tardi",Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                if (getContext() == null) {
                    return;
                }
                Toast.makeText(getContext(),"Error, riprova piu tardi",Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(myReq);
    }
    /**
     * Returns the name of the first Google account the AccountManager lists, or null if there is
     * none; needs GET_ACCOUNTS.
     */
    public String getAccount() {
        Account[] accounts = AccountManager.get(getContext()).getAccountsByType("com.google");
        if (accounts.length == 0) {
            return null;
        }
        return accounts[0].name;
    }
}
