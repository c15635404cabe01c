package com.bridelor;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Point;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelor.cache.IconCache;
import com.bridelor.models.BrideLorPokemon;

/**
 * Settings dialog for one pokemon. Each toggle updates the in-memory pokemon at once and its
 * database row later on the controller's worker thread.
 */
public class PokeDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {
    protected final Context mContext;
    private final Window mWindow;
    private final WindowManager mWindowManager;
    private final View mRoot;
    private final BrideLorPokemon mPokemon;
    private TextView mPokemonName, mMeshStatus, mLastSeen;
    private CheckBox mShowOnMap, mMesh;
    private ImageView mPokemonImage;

    private static final BrideLorController sController = BrideLorController.getInstance();

    /**
     * Static, so it tracks whether any PokeDialog was shown, not this instance.
     */
    private static boolean isShowing = false;

    public PokeDialog(Context context, BrideLorPokemon pokemon) {
        super(context, R.style.PokeDialog);
        mContext = context;
        mPokemon = pokemon;
        mRoot = View.inflate(mContext, R.layout.pokedialog, null);
        mWindow = this.getWindow();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // init() ends by calling show(), so constructing a dialog also displays it.
        init();
    }

    private void init() {
        setContentView(mRoot);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        mPokemonImage = (ImageView) mRoot.findViewById(R.id.pokemon_img);
        mPokemonName = (TextView) mRoot.findViewById(R.id.pokemon_name);
        mLastSeen = (TextView) mRoot.findViewById(R.id.last_seen);
        mMeshStatus = (TextView) mRoot.findViewById(R.id.mesh_status);
        mShowOnMap = (CheckBox) mRoot.findViewById(R.id.toggle_show_on_map);
        mMesh = (CheckBox) mRoot.findViewById(R.id.toggle_bridelor);

        mPokemonImage.setImageBitmap(mPokemon.getPokeIcon(getContext()));
        String name;
        if (IconCache.getInstance().isUsingOriginalNames(getContext())) {
            name = mPokemon.getOriginalPokemonName();
        } else {
            name = mPokemon.getLocalizedPokemonName();
        }
        mPokemonName.setText(name);
        long lastSeen = mPokemon.getLastSeen();
        // A lastSeen of -1 shows the "never" text, a positive value shows a relative time at
        // one-second resolution, and 0 or any other negative shows the "on map" text.
        mLastSeen.setText(mRoot.getContext().getString(R.string.bridelor_last_seen, (lastSeen == -1 ? mRoot.getContext().getString(R.string.bridelor_never) : (lastSeen > 0 ? DateUtils.getRelativeTimeSpanString(lastSeen, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS) : mRoot.getContext().getString(R.string.bridelor_on_map)))));

        mShowOnMap.setChecked(mPokemon.isShowable());
        mMesh.setChecked(mPokemon.isMeshable());

        // Listeners are attached after setChecked so that setting the initial state does not
        // schedule database writes.
        mShowOnMap.setOnCheckedChangeListener(this);
        mMesh.setOnCheckedChangeListener(this);

        show();

    }

    protected int dialogAnimation() {
        return R.style.PokeDialogAnimations;
    }

    protected int dialogGravity() {
        return Gravity.CENTER;
    }

    @Override
    public void show() {
        if (isShowing) {
            this.dismiss();
        }
        // Size is recomputed on every show from the current display size, so rotation is picked
        // up.
        setDialogSize();
        mRoot.postInvalidate();
        isShowing = true;
        super.show();
    }

    @Override
    public void dismiss() {
        isShowing = false;
        super.dismiss();
    }

    private void setDialogSize() {

        WindowManager.LayoutParams wlp = mWindow.getAttributes();
        Display display = mWindowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        wlp.height = dialogHeight(size);
        wlp.width = dialogWidth(size);
        mWindow.setAttributes(wlp);
    }

    /**
     * Two thirds of screen height, e.g. 1920 px gives 1280.
     */
    protected int dialogHeight(Point screenSize) {
        return (int) (screenSize.y / 1.5);
    }

    /**
     * About 91% of screen width, e.g. 1080 px gives 981.
     */
    protected int dialogWidth(Point screenSize) {
        return (int) (screenSize.x / 1.1);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Dismisses on back and returns true so the event is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) {
            this.dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.toggle_show_on_map:
                // The row is matched by _id against the pokemon number. This relies on the table
                // being seeded in number order starting at 1.
                sController.scheduleWork(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues mainProfile = new ContentValues();
                        mainProfile.put(BrideLorDatabase.COLUMN_SHOW_ON_MAP, isChecked ? 1 : 0);
                        sController.getDatabase().update(BrideLorDatabase.TABLE_POKEMONS, mainProfile, BrideLorDatabase.COLUMN_ID + " = ?", new String[]{String.valueOf(mPokemon.getPokemonNumber())});
                    }
                });
                mPokemon.setIsShowable(isChecked);
                break;
            case R.id.toggle_bridelor:
                sController.scheduleWork(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues mainProfile = new ContentValues();
                        mainProfile.put(BrideLorDatabase.COLUMN_MESH, isChecked ? 1 : 0);
                        sController.getDatabase().update(BrideLorDatabase.TABLE_POKEMONS, mainProfile, BrideLorDatabase.COLUMN_ID + " =?", new String[]{String.valueOf(mPokemon.getPokemonNumber())});
                    }
                });
                mPokemon.setIsMeshable(isChecked);
                break;
        }
    }
}
