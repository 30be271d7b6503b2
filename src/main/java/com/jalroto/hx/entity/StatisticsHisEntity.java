/*
 * One history row; StatisticsHisAdapter reads every field except id.
 */
package com.jalroto.hx.entity;

public class StatisticsHisEntity {

    public int id;//主键
    public int is_analyze;
    public int off_line;
    public long timestamp;
    public int xlm;//心率差

}
