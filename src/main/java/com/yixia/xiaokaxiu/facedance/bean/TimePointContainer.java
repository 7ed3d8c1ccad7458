/*
 * Keeps an ordered, optionally thinned list of TimePoints built from init times. On each request
 * it computes a point's timing from the current game speed and stores the result on that point.
 */
package com.yixia.xiaokaxiu.facedance.bean;

import android.util.Log;

import com.yixia.xiaokaxiu.facedance.config.GameConfig;
import com.yixia.xiaokaxiu.facedance.view.face.FaceGameProgressLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName: TimePointContainer.<br/>
 * Description: TimePointContainer<br/>
 */

public class TimePointContainer {

    private List<TimePoint> container;

    private int skip = 1; // 数据筛选 0和1表示全部保留，n表示每n条保留一条


    public TimePointContainer(List<Integer> initTimes, int skip) {
        container = new ArrayList<>();
        this.skip = skip;
        for (int i = 0; i < initTimes.size(); i++) {

            // skip 0 or 1 keeps every entry, and skip 3 keeps indices 0, 3, 6 and so on; testing
            // skip == 0 first avoids a modulo by zero.
            if (skip == 0 || i % skip == 0) {

                int init_time = initTimes.get(i);

                TimePoint timePoint = new TimePoint(init_time);

                container.add(timePoint);
            }
        }
    }

    public void clear() {
        container.clear();
    }

    public TimePoint getTimePointAtIndex(int index) {

        TimePoint timePoint = container.get(index);

        // The cast truncates; with a speed of 2400 and a rate of 0.5, recognizeTime would be 1200
        // and runTime 1200.
        int rate = (int) (GameConfig.currentGameSpeed.getSpeed() * FaceGameProgressLayout.rate);

        int recognizeTime = rate;// 识别区间时间

        int runTime = GameConfig.currentGameSpeed.getSpeed() - rate;// 进度条运行时间

        timePoint.setRunTime(runTime);

        timePoint.setRecognizeTime(recognizeTime);

        int msg_delay_time;
        if (index == 0) {

            msg_delay_time = timePoint.getInit_time() - timePoint.getRunTime();

        } else {

            // The delay is counted from the previous point's start, which is its init time minus
            // its run time. With init times 3000 and 5000 and a run time of 1200, the delays are
            // 1800 and 2000. The previous point's runTime is whatever its own last call stored, or
            // zero if it was never fetched, so points should be fetched in index order.
            msg_delay_time = timePoint.getInit_time() - timePoint.getRunTime() - (container.get(index - 1).getInit_time() - container.get(index - 1).getRunTime());
        }

        timePoint.setMsg_delay_time(msg_delay_time);

        Log.d("#####inittime=", timePoint.getInit_time() + "    index = " + index + "    runTime = " + runTime + "    recognizeTime = " + recognizeTime + "   delay=" + msg_delay_time);


        return timePoint;
    }

    public int size() {
        return container.size();
    }

}
