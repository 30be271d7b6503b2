/*
 * Pairs one TimeMap of six counts with a list of per-day StatisticsEntity.
 */
package com.jalroto.hx.entity;

import java.util.List;

public class StatisticsMainEntity {

    public TimeMap timeMap;
    public List<StatisticsEntity> dataList;//日统计详情
}
