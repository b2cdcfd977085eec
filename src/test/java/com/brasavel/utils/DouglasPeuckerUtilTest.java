package com.brasavel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.brasavel.capsule.bean.HolderPositionDto;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DouglasPeuckerUtilTest {

    private static HolderPositionDto at(double lat, double lng) {
        HolderPositionDto p = new HolderPositionDto();
        p.setLatitude(lat);
        p.setLongitude(lng);
        return p;
    }

    /** East along a street with a few metres of jitter, then a turn north: start, corner and end stay. */
    @Test
    public void keepsCornersAndEndsAndDropsJitter() {
        List<HolderPositionDto> track = new ArrayList<>();
        for (int i = 0; i <= 10; i++) {
            // 0.0001 deg of longitude is about 11 m here; 0.00002 deg of latitude about 2 m of jitter
            track.add(at(22.5 + (i % 2 == 0 ? 0 : 0.00002), 114.0 + i * 0.0001));
        }
        for (int i = 1; i <= 10; i++) {
            track.add(at(22.5 + i * 0.0001, 114.001));
        }

        List<HolderPositionDto> kept = DouglasPeuckerUtil.getFilterList(track);

        assertEquals(3, kept.size());
        assertSame(track.get(0), kept.get(0));
        assertSame(track.get(10), kept.get(1));
        assertSame(track.get(track.size() - 1), kept.get(2));
    }
}
