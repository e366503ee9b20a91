/*
 * Lists today's attendance records fetched from the server and lets the user narrow them by member
 * name. getAttHistList sends the stored token and a code made by AES256Util.aesEncode from the
 * current time. It parses attList into mapList and a name list kept index-aligned with it, and
 * sets serverStatus only on success. settAdapter attaches a new adapter only when serverStatus is
 * true, the search box rebuilds mapListFilter through getFilter, and a swipe reloads from the
 * server after a one-second delay.
 */
package kr.co.ixvato.att;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import kr.co.ixvato.att.adapter.AttHistSubAdapter;
import kr.co.ixvato.att.util.AES256Util;
import kr.co.ixvato.att.util.HttpsNew;
import kr.co.ixvato.att.util.RbPreference;
import kr.co.ixvato.att.util.SoundSearcher;
import kr.co.ixvato.att.util.Utility;
import kr.co.ixvato.att.vo.AttHistItemVO;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttHistActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String DOMAIN_URL = "https://att9.academy.example/att/attHistList.do";
    public Context mContext;
    private ListView m_ListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * mapList and membNameList are parallel lists: index i in one matches index i in the other,
     * which getFilter and reMap rely on.
     */
    private ArrayList<AttHistItemVO> mapList = new ArrayList<AttHistItemVO>();
    /**
     * Either mapList itself or the subset chosen by getFilter.
     */
    private ArrayList<AttHistItemVO> mapListFilter;
    private AttHistSubAdapter adapter;
    private ArrayList<String> membNameList = new ArrayList<String>();
    private RbPreference pref = new RbPreference(this);

    /**
     * Set to true only after a complete successful parse; it decides whether an adapter is
     * attached.
     */
    private boolean serverStatus = false;
    /**
     * Request code sent as parameter c; it is regenerated on create, on every refresh, and
     * whenever it is empty.
     */
    private String CODE = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_att_hist);
        mContext = this;
        mSwipeRefreshLayout = findViewById(R.id.swipeRefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.yellow, R.color.red, R.color.black, R.color.blue);

        Toolbar toolbar = findViewById(R.id.toolbar_bus_sub);
        toolbar.setTitle(Utility.getCurrentDate("MM월 dd일")+" 출결이력");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //toolbar에 backArrow 화살표 표시

        CODE = AES256Util.aesEncode(Utility.getNow());

        // getAttHistList waits on get() for the response and replaces the mapList field, so the
        // mapList passed on the next line is the freshly loaded one.
        getAttHistList();
        settAdapter(mapList);
        final EditText edit = findViewById(R.id.input);
        edit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                getFilter(edit.getText().toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        edit.clearFocus();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow goes to MenuActivity, the same as the back key.
        if (id == android.R.id.home) {
            startActivity(new Intent(getApplicationContext(), MenuActivity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        switch( iKeyCode ) {
            case KeyEvent.KEYCODE_BACK:
                startActivity(new Intent(getApplicationContext(), MenuActivity.class));
                finish();
                return false;

            default:
                return false;
        }
    }

    /**
     * Sends the token and code, waits for the response, and on success builds new lists with
     * entries numbered in reverse. With 3 records the first gets No "3" and the last "1", while
     * idx keeps the positions 0, 1 and 2.
     */
    private void getAttHistList(){
        ArrayList<BasicNameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("tokenKey", pref.getValue("tokenKey", "")));
        if(CODE == null || CODE.equals("")) CODE = AES256Util.aesEncode(Utility.getNow());
        data.add(new BasicNameValuePair("c", CODE));
        try {

            String response = new HttpsNew().execute(DOMAIN_URL, data).get();
            JSONObject statusMessage = new JSONObject(response);
            // When flag is false and resultCode is "001", the method returns quietly, leaving the
            // previous lists and serverStatus untouched. Any other code is thrown into the catch
            // so the failure alert appears.
            if (!statusMessage.getBoolean("flag")) {
                if (!statusMessage.getString("resultCode").equals("001")) {
                    throw new Exception();
                }
                return;
            }

            JSONArray list = statusMessage.getJSONArray("attList");

            // Both lists are replaced together so their indices stay aligned.
            mapList = new ArrayList<AttHistItemVO>();
            membNameList = new ArrayList<String>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                AttHistItemVO attVO = new AttHistItemVO();
                attVO.setIdx(i);
                attVO.setNo(""+(list.length()-i));
                attVO.setMembNo(obj.getString("membNo"));
                attVO.setMembName(obj.getString("membName"));
                attVO.setAttIoTypeVw(obj.getString("ioTypeVw"));
                attVO.setAttIoType(obj.getString("ioType"));
                attVO.setLogHm(obj.getString("logHm"));
                attVO.setGrade(obj.getString("grade"));
                attVO.setLessonName(obj.getString("lessonName"));
                attVO.setLessonCode(obj.getString("lessonCode"));
                membNameList.add(obj.getString("membName"));
                mapList.add(attVO);
            }
            // Drops any active filter: the filter now refers to the whole new list.
            mapListFilter = mapList;
            serverStatus = true;

        } catch (Exception e) {
            e.printStackTrace();
            Utility.alertMsg(mContext, "정보를 가져오는데 실패 하였습니다.");
        }
    }


    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // After one second, fetches again with a new code and builds an adapter over the full
        // mapList, whatever the search box holds. If the fetch fails, serverStatus stays false and
        // the list keeps its previous adapter.
        mSwipeRefreshLayout.setRefreshing(true);

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so that only this fetch's success attaches the new adapter.
                serverStatus = false;
                CODE = AES256Util.aesEncode(Utility.getNow());
                getAttHistList();
                adapter = new AttHistSubAdapter(mContext, R.layout.activity_att_hist_item, mapList, mContext);
                m_ListView = findViewById(R.id.listview_bus_sub);

                if(serverStatus)
                    m_ListView.setAdapter(adapter);
                m_ListView.setOnItemClickListener(onClickListItem);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
    }

    /**
     * Builds an adapter over the given list and always sets the item click listener, but attaches
     * the adapter only after a successful fetch.
     */
    private void settAdapter(ArrayList<AttHistItemVO> mapListFilter) {

        adapter = new AttHistSubAdapter(this, R.layout.activity_att_hist_item, mapListFilter, mContext);
        m_ListView = findViewById(R.id.listview_bus_sub);
        if(serverStatus)
            m_ListView.setAdapter(adapter);
        m_ListView.setOnItemClickListener(onClickListItem);
    }


    /**
     * position indexes mapListFilter, matching the rows of an adapter built from it.
     */
    private final AdapterView.OnItemClickListener onClickListItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            AttHistItemVO mData = mapListFilter.get(position);
        }
    };

    /**
     * Null or empty text restores the full list. Otherwise each name is tested with
     * SoundSearcher.matchString, and the record at the same index in mapList is kept; names [A, B,
     * C] with only B matching yield [mapList[1]].
     */
    private void getFilter(String value) {
        mapListFilter = new ArrayList<AttHistItemVO>();
        if (value != null && !value.equals("")) {
            for (int i = 0; i < membNameList.size(); i++) {
                if (SoundSearcher.matchString(membNameList.get(i), value)) {
                    mapListFilter.add(mapList.get(i));
                }
            }
        } else {
            mapListFilter = mapList;
        }
        settAdapter(mapListFilter);
    }

    /**
     * Removes the record at idx, taken as a position in mapList, from both parallel lists so they
     * stay aligned. It then rebuilds the adapter over the full list, which drops any active
     * filter.
     */
    public void reMap(int idx){
        membNameList.remove(idx);
        mapList.remove(idx);
        settAdapter(mapList);
    }
}
