package com.syrerel.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManagerTest {
    /** Tasks run one at a time, in the order they were added, even when an earlier one is slow. */
    @Test
    public void tasksRunOneAtATimeInOrder() throws Exception {
        List<Integer> order = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        int[] running = {0};
        for (int i = 0; i < 3; i++) {
            final int n = i;
            ThreadPoolManager.getInstance().addAsyncTask(() -> {
                synchronized (order) {
                    running[0]++;
                    order.add(n * 10 + running[0]);
                }
                if (n == 0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                    }
                }
                synchronized (order) {
                    running[0]--;
                }
                done.countDown();
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // 个位是任务开始时正在运行的任务数
        assertEquals(List.of(1, 11, 21), order);
    }
}
