package app.model;

import android.view.View;

import ru.dorsaza.app.MainActivity;

public final class ScrollPageListener implements View.OnScrollChangeListener{
    public ScrollPageListener(MainActivity mainActivity){
        this.mainActivity=mainActivity;
    }

    @Override public final void onScrollChange(View view,int scrollX,int scrollY,int oldScrollX,int oldScrollY){
        int previewCardWidth=mainActivity.previewWidth()+mainActivity.dp(12);
        // Picks the nearest card from the scroll offset, clamped to 0..modeType-1. For example, a
        // card width of 312 and scrollX of 470 give round(1.51) = 2.
        int page=Math.max(0,Math.min(mainActivity.modeType-1,Math.round(((float)scrollX)/previewCardWidth)));
        // The indicator is redrawn only when the page changes.
        if(page==mainActivity.currentPage)
            return;

        mainActivity.currentPage=page;
        mainActivity.updatePageIndicator();
    }

    public final MainActivity mainActivity;
}
