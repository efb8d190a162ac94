/*
 * Lets the user pick or type the server base address that the loading fragments read from the
 * "api" preference. The field starts with the saved value. Each of the four link buttons only
 * fills the field. cambia stores the field's text under "api" in the "CODICE" file, then swaps a
 * new HomeFragment into the home_frag container.
 */
package fsi.filmigratis.net.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fsi.filmigratis.net.R;

public class Settings extends Fragment {
    private static final String TAG = "MainActivity";

    public static final String MY_PREFS_NAME = "CODICE";

    Button linkone, linktwo, linkthree, linkfour, cambia;

    EditText apiurl;

    public static final int DOWNLOAD_REQUEST_CODE = 1024;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.settings, container, false);
        apiurl = view.findViewById(R.id.apiurl);
        cambia = view.findViewById(R.id.cambia);
        linkone = view.findViewById(R.id.linkone);
        linkthree = view.findViewById(R.id.linkthree);
        linktwo = view.findViewById(R.id.linktwo);
        linkfour = view.findViewById(R.id.linkfour);

        // Needs an attached Context, since it is read while the view is being built.
        SharedPreferences prefs = getContext().getSharedPreferences("CODICE", Context.MODE_PRIVATE);
        // Until a base is saved, the field shows the default that the loading fragments use.
        String api = prefs.getString("api", "https://api.example/");
        apiurl.setText(api);

        // The link buttons only change the field; nothing is stored until cambia is pressed.
        linkone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apiurl.setText("https://mirror-one.example/");
            }
        });
        linktwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apiurl.setText("https://mirror-two.example/");
            }
        });
        linkthree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apiurl.setText("https://mirror-three.example/");
            }
        });
        linkfour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apiurl.setText("https://mirror-four.example/");
            }
        });
        cambia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String api = apiurl.getText().toString();
                SharedPreferences.Editor editor = getContext().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                editor.putString("api", api);
                // apply() writes to disk in the background, but the in-memory value changes at
                // once, so the next read of the preference sees the new base.
                editor.apply();
                Toast.makeText(getContext(), "IL LINK E STATO CAMBIATO! BUONA VISIONE DEI FILM. [ FSI APP ]", Toast.LENGTH_LONG).show();

                Fragment fragment = new HomeFragment();
                FragmentTransaction  fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // addToBackStack(null) lets Back return to this screen after the swap.
                fragmentTransaction.replace(R.id.home_frag, fragment).addToBackStack(null).commit();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
