/*
 * Shows one row per class named in R.array.home_screen_classes and starts that class when its row
 * is tapped. Each row's title comes from the string resource "<SimpleName>_activity_title", or is
 * the bare simple name when there is no such resource. onCreate fills screenClassNames and the
 * adapter's titles in the same order, so a row's position indexes both.
 */
package lanlabex.psalms.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the playlist screens in the build by their titles and opens the chosen one.
 * It is the Up parent that R.array.activity_000_classes names.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Parallel to the list's titles: row i opens class i.
     */
    private final List<String> screenClassNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        List<String> titles = new ArrayList<>();
        for (String className : getResources().getStringArray(R.array.home_screen_classes)) {
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            // getIdentifier returns 0 when no such string exists; for "a.b.Foo" it looks up
            // "Foo_activity_title".
            int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
            screenClassNames.add(className);
            titles.add(titleId != 0 ? getString(titleId) : simpleName);
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The class is resolved within this app's own package, so each entry must be the full name
        // of an activity this app declares.
        intent.setClassName(this, screenClassNames.get(position));
        startActivity(intent);
    }
}
