/*
 * Takes an Instagram post link, typed in or picked up from the clipboard, downloads the page and
 * opens the stories screen for that post's owner. The text field is validated as the user types,
 * and a fetch starts only while no error is shown. A background task downloads the page, a regex
 * pulls an embedded JSON block out of it, and NetworkUtils turns that block into a UserDTO. The
 * DTO and the JSON are then passed to UserStoriesActivity. From submit until the task finishes,
 * the button stays unclickable and a progress dialog stays up.
 */
package com.telvonor.story.saver.status.downloader.instagramUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.telvonor.story.saver.status.downloader.R;
import com.telvonor.story.saver.status.downloader.Utils.NetworkUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLFragment extends Fragment {
    EditText urlEntered;
    TextInputLayout textInputLayout;
    MaterialButton getItems;
    NetworkUtils networkUtils;
    /**
     * The DTO parsed by the last fetch that found a match.
     */
    UserDTO userDTO;
    ClipboardManager clipboardManager;
    SharedPreferences sharedPreferences;
    /**
     * Added in onViewCreated and removed in onDestroyView.
     */
    ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    ProgressDialog progressDialog;

    /**
     * Uses the focused view's window token, so it does nothing when no view has focus.
     */
    public void hideKeyBoard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && activity.getCurrentFocus() != null) { //Only when a view has focus
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without a context, networkUtils, the clipboard listener and the dialog all stay null.
        if (getContext()!=null) {
            networkUtils = new NetworkUtils(getContext());
            clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    // Clipboard changes are applied only while attached; setText ignores anything
                    // that is not a post link.
                    if (isAdded())
                        setText(NetworkUtils.getUrl(clipboardManager, getContext()));
                }
            };
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("Loading....");
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Example: a copied profile link without "instagram.com/p/" is ignored, while a post link
     * replaces the field's text. Null is ignored.
     */
    public void setText(String text){
        if (text==null)return;
        Log.i("copied  " ,"text "+text);
        if (text.contains("instagram.com/p/")) {
            urlEntered.setText(text);
        }
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_link,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (getActivity()!=null) {
            // Panning keeps the focused field visible when the keyboard opens.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        textInputLayout=view.findViewById(R.id.outlinedTextField);
        urlEntered=textInputLayout.getEditText();
        getItems=view.findViewById(R.id.getItems);
        clipboardManager= (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        sharedPreferences=view.getContext().getSharedPreferences(getString(R.string.sharedPrefName), Context.MODE_PRIVATE);
        if (clipboardManager!=null)
        clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
        urlEntered.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clears a leftover error as soon as text is added to an empty field.
                if (s.length()==0){
                    textInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length()>0) {
                    String check=s.toString().toLowerCase();
                    textInputLayout.setErrorEnabled(true);
                    if (!(check.startsWith("https://") || check.startsWith("http://") || check.startsWith("www.")||check.startsWith("instagram."))) {
                        textInputLayout.setError(getString(R.string.error_not_url));
                    } else {
                        if (!check.contains("instagram")) {
                            textInputLayout.setError(getString(R.string.error_not_instagram_link));
                        }else {
                            textInputLayout.setErrorEnabled(false);
                        }
                    }
                }else{
                    textInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
       getItems.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               if (getActivity()!=null)
               hideKeyBoard(getActivity());
               // getError returns null while errors are disabled, so only a field the watcher
               // accepted, or an empty one, gets past this check.
               if (textInputLayout.getError()==null){
                   if (urlEntered.getText().length()>0){
                       Log.i("URL","url is "+urlEntered.getText());
                       if (progressDialog!=null)
                       progressDialog.show();
                       // Disabled until onPostExecute, so a second tap or IME submit cannot start
                       // a parallel fetch.
                       getItems.setClickable(false);
                       getItems(urlEntered.getText().toString());
                   }else {
                       Toast.makeText(getContext(),"please enter url",Toast.LENGTH_SHORT).show();
                   }
               }
           }
       });
       urlEntered.setOnEditorActionListener(new TextView.OnEditorActionListener() {
           @Override
           public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               // Go, Done and Next on the keyboard all submit, just like the button, and like it
               // only while no fetch is running (performClick ignores setClickable).
               if ((actionId == EditorInfo.IME_ACTION_GO) ||
                       (actionId ==EditorInfo.IME_ACTION_DONE)|| (actionId == EditorInfo.IME_ACTION_NEXT)) {
                   if (getItems.isClickable())
                       getItems.performClick();
                   return true;
               }
               return false;
           }
       });
       // Prefills the field from whatever is on the clipboard when the view opens.
       setText(NetworkUtils.getUrl(clipboardManager,getContext()));
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Added in onViewCreated, so it goes with the view.
        if (clipboardManager!=null)
        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
        super.onDestroyView();
    }

    private void getItems(String url) {
        new getItemsFromUrl().execute(url);
    }

    /**
     * Downloads the page text in the background; the UI work happens in onPostExecute.
     */
    class getItemsFromUrl extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... strings) {
            String url=strings[0];
            if (!(url.startsWith("https://") || url.startsWith("http://"))){
                url="https://"+url;
            }
            return networkUtils.getResponseFromHttpConnection(url);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // A null or empty response changes nothing except the cleanup at the end. A page
                // without either marker gets the not-Instagram error.
                if (response!=null && response.length()>0) {
                    if (response.contains("window.__additionalDataLoaded(")|| response.contains("window._sharedData")) {
                        textInputLayout.setErrorEnabled(false);
                        // Takes the object that starts with {"graphql" inside the additional-data
                        // call. Because the dot does not match newlines, the match stays on one
                        // line and ends at the last "});</script>" on it.
                        Pattern pattern=Pattern.compile("window.__additionalDataLoaded\\(.*,(\\{\"graphql\".*\\})\\);</script>");
                        // The shared-data pattern replaces it when that marker is present and
                        // either no cookie is stored or the additional-data marker is missing.
                        if (response.contains("window._sharedData") && (sharedPreferences.getString("cookies",null)==null || !response.contains("window.__additionalDataLoaded(")))pattern=Pattern.compile("window._sharedData = (\\{\"config\".*\\});</script>");
                        Matcher matcher = pattern.matcher(response);
                        if (matcher.find()) {

                            userDTO = networkUtils.getItemUserDTO(matcher.group(1));
                            if (userDTO!=null) {
                                // A user id of "0" is shown as the not-following error and does
                                // not open the stories screen.
                                if (userDTO.getUserId().equals("0")){
                                    textInputLayout.setErrorEnabled(true);
                                    textInputLayout.setError(getString(R.string.error_not_following));
                                }
                                else {
                                    Intent userIntent = new Intent(getContext(), UserStoriesActivity.class);
                                    userIntent.putExtra("id", userDTO.getUserId());
                                    userIntent.putExtra("userDTO", userDTO);
                                    userIntent.putExtra("jsonObjectStr", matcher.group(1));
                                    userIntent.putExtra("isFromUrlTab", true);
                                    // Repeats the cleanup at the end of the method so it happens
                                    // before the new activity starts.
                                    progressDialog.dismiss();
                                    getItems.setClickable(true);
                                    startActivity(userIntent);
                                }
                            }
                        }else{
                            // The page was recognized, but its JSON block could not be found.
                            Toast.makeText(getContext(),"try again sometime", Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        textInputLayout.setErrorEnabled(true);
                        textInputLayout.setError(getString(R.string.error_not_instagram_link));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Runs on every path, so the button, and the IME submit that checks isClickable,
            // always work again after a fetch.
            if (progressDialog!=null) {
                progressDialog.dismiss();
            }
            getItems.setClickable(true);
        }
    }

}
