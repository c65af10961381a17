/*
 * Shows the subcategories of one classified category and lets the host ClassifiedActivity open
 * either deeper subcategories or the classifieds of the tapped one. After the views exist,
 * onActivityCreated checks connectivity and starts ClassifiedListTask. That task downloads the
 * array in the background, drops entries with ID "0", and fills the adapter's list in
 * onPostExecute. classListTask holds the running task: getCategoryList starts a new one only when
 * it is null, onPostExecute clears it, and onDestroy cancels it.
 */
package com.mivolia.buzzapp.fragment;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.buzzapp.ClassifiedActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.MainCategoryListAdapter;
import com.mivolia.buzzapp.models.MainCategory;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.HttpCalls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;

public class ClassifiedCategoryFragment extends Fragment {
    private List<MainCategory> list = new ArrayList<MainCategory>();
    private MainCategoryListAdapter adapter;
    /**
     * Non-null only while a load runs, which keeps a second request from starting in parallel.
     */
    private ClassifiedListTask classListTask;

    private ConnectionDetector cd;
    private AlertDialogManager noConnDialog;
    private ProgressBar progressBar;
    private TextView emptyViewMsg;
    private ListView listView;

    /**
     * The caller supplies the ids through arguments; doInBackground reads category_id to build the
     * request.
     */
    public static ClassifiedCategoryFragment getInstance(String packId, String categoryId) {
        ClassifiedCategoryFragment f = new ClassifiedCategoryFragment();
        Bundle b = new Bundle();
        b.putString("package_id", packId);
        b.putString("category_id", categoryId);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.directory_listing_fragment, null);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        emptyViewMsg = (TextView) view.findViewById(R.id.empty_msg_view);
        adapter = new MainCategoryListAdapter(getActivity(),
                R.layout.simple_list_item1, list);
        listView = (ListView) view.findViewById(R.id.usersList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The host must be a ClassifiedActivity, otherwise the cast throws. Entries
                // flagged hasSubCategory open another subcategory level; the rest open their
                // classifieds.
                if (list.get(position).hasSubCategory) {
                    ((ClassifiedActivity) getActivity())
                            .getSubCategoryFragment(list.get(position));
                } else {
                    ((ClassifiedActivity) getActivity())
                            .getCategoryClassified(list.get(position));
                }
            }
        });
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onCreateView, so showNoConnection must not run before this
        // point.
        cd = new ConnectionDetector(getActivity());
        noConnDialog = new AlertDialogManager();
        if (cd.isConnectingToInternet()) {
            getCategoryList();
        } else {
            showNoConnection();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task cancelled before it finishes skips onPostExecute, so no view is touched after the
        // fragment is gone.
        if (classListTask != null)
            classListTask.cancel(true);
    }

    private void showNoConnection() {
        noConnDialog
                .showAlertDialog(getActivity(),
                        getString(R.string.no_connection_title),
                        getString(R.string.no_connection_msg), false);
    }

    private void getCategoryList() {
        if (classListTask == null) {
            // An AsyncTask instance can be executed only once, so each load creates a new one.
            classListTask = new ClassifiedListTask();
            classListTask.execute();
        }
    }

    private class ClassifiedListTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            emptyViewMsg.setVisibility(View.GONE);
            // Old rows are removed and the list redrawn before the request, so the screen is empty
            // while the progress bar shows.
            list.clear();
            adapter.notifyDataSetChanged();
        }

        // rows gathered off the UI thread, handed to the adapter's list in onPostExecute
        List<MainCategory> _list = new ArrayList<MainCategory>();
        // taken while attached: the texts below are read even after the fragment has left
        Resources res = getResources();

        @Override
        protected String doInBackground(Void... params) {
            // Builds the request from the category_id argument; if that argument is missing, the
            // id becomes the text "null".
            String url = "http://api.example/apis/API2/" + "api_list_classifieds_categories.php?" + "Category_ID="+ getArguments().getString("category_id");
            HttpCalls request = new HttpCalls();
            String result;

            try {
                request.onGetExecute(url);
                // Each failure maps to its own resource text, so the result is never null: it is
                // either "" after a good parse or an error message.
                result = extractJson(request.contents);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                result = res.getString(R.string.clientprotocol_error);
            } catch (IOException e) {
                e.printStackTrace();
                result = res.getString(R.string.io_error);
            } catch (JSONException e) {
                e.printStackTrace();
                result = res.getString(R.string.json_parsing_error);
            }

            return result;
        }

        private String extractJson(String contents) throws JSONException {
            // The response must be a bare JSON array. An object or a malformed body throws
            // JSONException and yields the parsing error text.
            JSONArray jArr = new JSONArray(contents);
            for (int i = 0; i < jArr.length(); i++) {
                MainCategory m = BuzzUtils.jsonToClassifiedCategory(jArr
                        .getJSONObject(i));
                // Entries whose ID is "0" are left out. Example: IDs "0", "5" and "7" give two
                // rows.
                if(!m.ID.equals("0")) {
                    _list.add(m);
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // list was cleared in onPreExecute, so after addAll it holds exactly the rows of this
            // response.
            list.addAll(_list);
            if (list.size() > 0) {
                emptyViewMsg.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            } else if (list.size() == 0) {
                // With no rows, an error text is shown in a dialog, while an empty result shows
                // the empty-list message and hides the list.
                if(!result.equals("")) {
                    showMessage(result);
                } else {
                    emptyViewMsg.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }
            // Clearing the reference lets the next getCategoryList call start a fresh load.
            classListTask = null;
        }
    }

    public void showMessage(String msg) {
        new AlertDialog.Builder(getActivity()).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).create().show();
    }
}
