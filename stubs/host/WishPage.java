package host;

import com.alipay.wish.api.IZimWishFragment;

import java.util.List;

import pelsafen.ui.PelsafenFragment;

/**
 * Stand-in for the verification SDK's wish page: the scan page that also keeps the wish content
 * and the wish and item it is told, shows the current item's question as the tip, and whose
 * record trigger (pressRecord, releaseRecord) calls the callback the controller registered.
 */
public class WishPage extends PelsafenFragment implements IZimWishFragment {
    public IWishCallBack wishCallBack;
    public WishContent wishContent;
    public int wishIndex = 0;
    public int itemIndex = 0;
    public boolean enabled = false;

    @Override
    public void setWishTriggerCallBack(IWishCallBack callBack) {
        wishCallBack = callBack;
    }

    @Override
    public void onWishContentUpdate(WishContent content) {
        wishContent = content;
    }

    @Override
    public void onWishVerify(int wishIndex) {
        this.wishIndex = wishIndex;
        this.itemIndex = 0;
        showItem();
    }

    @Override
    public void onWishItemVerify(int itemIndex) {
        this.itemIndex = itemIndex;
        showItem();
    }

    @Override
    public void onWishItemCompleted(int itemIndex) {
        // the stand-in page shows the next item as it is told; it marks nothing done
    }

    @Override
    public void onWishItemReset() {
        resetScanProgress(true);
    }

    @Override
    public void onWishStatusEnable() {
        enabled = true;
    }

    @Override
    public void onWishStatusDisable() {
        enabled = false;
    }

    public boolean pressRecord() {
        return wishCallBack.startRecordWish();
    }

    public boolean releaseRecord() {
        return wishCallBack.endRecordWish();
    }

    /** The question of the current item. */
    public String question() {
        List<Item> items = wishContent.getWishes().get(wishIndex).getContent();
        return itemIndex >= 0 && itemIndex < items.size() ? items.get(itemIndex).getQuestion() : null;
    }

    private void showItem() {
        if (wishContent != null && rootView != null && getFaceTips() != null) {
            getFaceTips().setText(question());
        }
    }
}
