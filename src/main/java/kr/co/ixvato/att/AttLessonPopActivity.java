/*
 * Shows, as a full-screen immersive pop-up, the lessons that arrive as a JSON string in the
 * launching intent. Each lesson's fields are copied, together with the seq, tempChkType and attNo
 * extras shared by every row, into one map per row. Those maps back an AttLessonAdapter on the
 * list view. The cancel button finishes the activity, and touches outside the window's decor
 * bounds are dropped.
 */
package kr.co.ixvato.att;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.ixvato.att.adapter.AttLessonAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttLessonPopActivity extends AppCompatActivity implements View.OnClickListener  {

    /**
     * Kept so the immersive flags built below can be applied to the same decor view.
     */
    private View decorView;
    private int uiOption;
    private Button button_choice_cancel;
    private AttLessonAdapter adapter ;

    public static Context mContext;
    private ArrayList <HashMap<String, String>> mapList;
    private ListView m_ListView ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_att_lesson_pop);
        decorView = getWindow().getDecorView();
        // Starts from the current flags and ORs in the hide and immersive bits, so flags already
        // set are kept.
        uiOption = getWindow().getDecorView().getSystemUiVisibility();
        uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOption);
        button_choice_cancel = findViewById(R.id.button_choice_cancel);
        button_choice_cancel.setOnClickListener(btnClickListener);

        // Static, so it points at the most recently created instance; it is also handed to the
        // adapter.
        mContext = this;

        Intent i 			= getIntent();

        String jsonLessonList = i.getStringExtra("jsonLessonList");
        String seq = i.getStringExtra("seq");
        String attNo =  i.getStringExtra("attNo");
        String tempChkType =  i.getStringExtra("tempChkType");
        String okYn =  i.getStringExtra("okYn");
        String ttsMsg =  i.getStringExtra("ttsMsg");
        // A malformed string or any lesson missing one of the five keys throws JSONException here,
        // so no adapter is set and the list stays empty even if earlier rows were parsed.
        try {
            JSONArray jsonArray = new JSONArray(jsonLessonList);
            // An empty array leaves mapList null and skips settAdapter, so the list view gets no
            // adapter.
            if(jsonArray.length()>0){
                mapList = new ArrayList<>();
                for (int s = 0; s < jsonArray.length(); s++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(s);
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("lessonCode",jsonObject.getString("lessonCode"));
                    hashMap.put("lessonName",jsonObject.getString("lessonName"));
                    // seq, tempChkType and attNo come from the intent, not the lesson object, so
                    // every row carries the same values.
                    hashMap.put("seq",seq);
                    hashMap.put("attKind",jsonObject.getString("attKind"));
                    hashMap.put("inTime",jsonObject.getString("inTime"));
                    hashMap.put("outTime",jsonObject.getString("outTime"));
                    hashMap.put("dupYn",jsonObject.getString("dupYn"));
                    hashMap.put("tempChkType",tempChkType);
                    hashMap.put("attNo",attNo);
                    mapList.add(hashMap);
                }
                settAdapter(mapList);
        }
        } catch (JSONException e) {
            e.printStackTrace();
        }




    }
    /**
     * Builds the adapter from the row layout and the parsed maps, then binds it and the item
     * listener to the lesson list view; called only when at least one lesson was parsed.
     */
    private void  settAdapter(ArrayList<HashMap<String, String>> mapList){
        adapter = new AttLessonAdapter(this,R.layout.activity_att_lesson_item,mapList,mContext);
        m_ListView = findViewById(R.id.listview_lesson_sub);
        m_ListView.setAdapter(adapter);
        m_ListView.setOnItemClickListener(onClickListItem);
    }

    private final AdapterView.OnItemClickListener onClickListItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    };


    /**
     * Compares the touch point with the decor view's hit rectangle; touches outside it return
     * false without being dispatched, so they cannot reach the window.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);

        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            // Ignore touches outside the dialog bounds
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {


    }


    /**
     * Assigned to the cancel button in onCreate; it only closes the pop-up, so no result is set
     * here.
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
              finish();
        }
    };
}
