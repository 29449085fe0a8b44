package app.model;

import android.view.View;

import ru.dorsaza.app.MainActivity;

public final class ScrollPageListener implements View.OnScrollChangeListener{
    public ScrollPageListener(MainActivity mainActivity){
        this.mainActivity=mainActivity;
    }

    @Override public final void onScrollChange(View view,int scrollX,int scrollY,int oldScrollX,int oldScrollY){
        int pageWidth=mainActivity.previewWidth()+mainActivity.dp(12);
        // Picks the nearest page from the scroll offset, clamped to 0..pageCount-1. For example, a
        // page width of 312 and scrollX of 470 give round(1.51) = 2.
        int page=Math.max(0,Math.min(mainActivity.pageCount-1,Math.round(((float)scrollX)/pageWidth)));
        // The indicator is redrawn only when the page changes.
        if(page==mainActivity.currentPage)
            return;

        mainActivity.currentPage=page;
        mainActivity.updatePageIndicator();
    }

    public final MainActivity mainActivity;
}
