/*
 * Keeps a ring of ten FaceGameItemView objects created up front and hands them out in turn, so
 * callers reuse views instead of allocating new ones. obtain takes the view at the head of a
 * circular queue, resets its FaceBean for the requested item and puts it back at the tail. The
 * view from the first call therefore comes back on the eleventh, so at most ten handed-out views
 * can be in use without two callers sharing one.
 */
package com.yixia.xiaokaxiu.facedance.utils;

import android.content.Context;
import android.util.Log;

import com.yixia.xiaokaxiu.facedance.bean.FaceBean;
import com.yixia.xiaokaxiu.facedance.view.face.FaceGameItemView;

public class FaceItemViewGenerate {

    //用来存放FaceItemView的队列
    private FaceGameItemView[] mlist;
    private Context mContext;
    private int head, tail;
    /**
     * Eleven slots hold at most ten views. One slot always stays empty so that head == tail means
     * empty and (tail + 1) % length == head means full.
     */
    private final int capacity = 10 + 1;

    public FaceItemViewGenerate(Context context) {
        super();
        this.mContext = context;
        mlist = new FaceGameItemView[capacity];
        head = 0;
        tail = 0;
        initViews();
    }

    private void initViews() {
        for (int i = 0; i < capacity - 1; i++) {
            FaceGameItemView faceGameItemView = new FaceGameItemView(mContext);
            faceGameItemView.setFaceBean(new FaceBean());
            Log.d("#####", "init=" + faceGameItemView.getFaceBean().getType() + "  " + faceGameItemView.hashCode() + "--" + faceGameItemView.getFaceBean().hashCode());
            enqueue(faceGameItemView);
        }
    }

    //入队
    private boolean enqueue(FaceGameItemView item) {
        // With head 0 and tail 10, (10 + 1) % 11 is 0, so the queue is full and the item is
        // refused.
        if ((tail + 1) % mlist.length == head)
            return false;
        mlist[tail] = item;
        tail = (tail + 1) % mlist.length;
        return true;
    }

    //出队
    private FaceGameItemView dequeue() {
        if (head == tail) {
            return null;
        } else {
            FaceGameItemView faceGameItemView = mlist[head];
            head = (head + 1) % mlist.length;
            return faceGameItemView;
        }
    }

    //用来代替new FaceGameItemView
    public FaceGameItemView obtain(int skinType, int runTime, int recognizeTime, boolean isFinalItem) {
        // Each dequeue here is followed by an enqueue, so the queue keeps all ten views and item
        // is not null once the constructor has run.
        FaceGameItemView item = dequeue();
        if (item != null) {
            item.setImage(skinType);
            FaceBean face = item.getFaceBean();
            face.setType(skinType);
            face.setRunTime(runTime);
            face.setRecognizeTime(recognizeTime);
            face.setCount(0);
            face.setFinalItem(isFinalItem);
            face.setOutTime(false);
            enqueue(item);
        }
        return item;
    }
}
