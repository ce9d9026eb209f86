/*
 * Refreshes visitor statistics by handing an ordered list of SQL statements to the base worker;
 * run only calls the inherited defaultRun. The list first copies AreaStatTemp rows into
 * AreaStatDump under a table lock and calls stored procedures. It then rebuilds derived tables:
 * per-device daily sessions, daily and hourly visitor counts, retention counts, first and last
 * seen dates, per-area sessions and area overlaps. Most statements reprocess only rows from the
 * latest date or hour already in their target table and upsert them, so that last period is
 * recomputed rather than duplicated; an empty target falls back through ifnull and takes every
 * row.
 */
package com.zenrera.indorroute.l2;

/**
 * 
 * обновляет статистику 
 *
 */
public class ObjectsStatisticsWorker extends AbstractObjectWorker {
	//AreaStat  stat_date |stat_hour | area_id | mac_id | first_time | last_time | count

	public ObjectsStatisticsWorker(String  objectID, Semaphore semaphore) {
		super(objectID, semaphore, updates);
	}
	
	@Override
	public void run()
	{
		defaultRun();
	}
	
	//Retention rate (lifetime) – процент уникальных посетителей, возвращающихся посещать магазин, ТЦ или больницу.
	//Same area, same day – Retention rate (lifetime) – процент уникальных посетителей, возвращающихся в пределам одной зоны, в рамках одного дня
	//Пересечение зон в рамках дня (попавшие в одну – сколько раз попали в другие зоны, по видам)

	static final int min_quality=3;
	/**
	 * Both tables stay write-locked while the copy and the cleanup call run, and the unlock entry
	 * must follow to release them on this connection.
	 */
	static final String area_stat_dump_lock = "lock tables AreaStatTemp write , AreaStatDump write";
	/**
	 * insert ignore skips temp rows whose key already exists in AreaStatDump instead of failing
	 * the whole statement.
	 */
	static final String area_stat_dump_copy = "insert  ignore into AreaStatDump select * from AreaStatTemp";
	static final String area_stat_dump_cleanup = "call cleanup_stat_temp()";
	static final String area_stat_dump_unlock = "unlock tables";
	static final String area_stat_calc = "call aggregate_area_stat()";
	/**
	 * Length is the span in seconds from a device's earliest first_time to its latest last_time
	 * that day, gaps included: rows 10:00–10:10 and 11:00–11:05 give 3900.
	 */
	static final String sessions_stat = 
			"insert into Sessions (length, stat_date, mac) "
			+ "select  (max(UNIX_TIMESTAMP(last_time)) - min(UNIX_TIMESTAMP(first_time))) as length, "
			+ "stat_date, mac from AreaStat "
			+ "where stat_date >= (select ifnull(max(stat_date), '0000-00-00') from Sessions) "
			+ "group by mac, stat_date "
			+ "on duplicate key update length = values(length)";
	/**
	 * Only sessions longer than one second count as visitors.
	 */
	static final String daily_stat = 
			"insert into day_statistic (stat_date, visitors) "
			+ "SELECT  stat_date as sd, count(distinct mac) as CNT "
			+ " FROM Sessions "
			+ "where stat_date >= (select ifnull(max(stat_date), '0000-00-00') from day_statistic) "
			+ "and length > 1 "
			+ "group by stat_date "
			+ "on duplicate key update stat_date = values(stat_date), visitors = values(visitors)";
	/**
	 * Recounts each device's days across all of Sessions on every run, not just recent dates.
	 */
	static final String retention_stat = 
			"insert into  MacRetention "
			+ "select mac, count(stat_date) as cnt from Sessions GROUP BY mac "
			+ "on duplicate key update cnt=values(cnt)";
	/**
	 * min_date is set only on the first insert, because the update path changes max_date alone;
	 * ordering by stat_date writes the latest date last.
	 */
	static final String sessions_mac_stat = 
			"insert into MacLog (mac, min_date, max_date) "
			+ "select mac, stat_date, stat_date from Sessions "
			+ "where stat_date >= (select ifnull(max(max_date), '0000-00-00') from MacLog) "
			+ "order by stat_date "
			+ "on duplicate key update max_date=values(max_date)";
	/**
	 * Because rows are grouped by area_id, counting distinct (mac, area_id) equals counting
	 * distinct devices in that area.
	 */
	static final String daily_area_stat =  
			"insert into AreaDailyStat (stat_date, visitors, area_id) "
			+ "SELECT  stat_date as sd, count(distinct mac, area_id)  as CNT , area_id "
			+ "FROM AreaStat "
			+ "where stat_date >= (select ifnull(max(stat_date), '0000-00-00') from AreaDailyStat) "
			+ "group by stat_date, area_id "
			+ "on duplicate key update stat_date = values(stat_date), visitors = values(visitors)";
	/**
	 * Unlike Sessions, length sums each row's own duration, so the two example rows above in one
	 * area give 600 + 300 = 900 seconds.
	 */
	static final String sessions_area_stat = 
			"insert into AreaSessions (length, stat_date, mac, area_id) "
			+ "select  (sum(UNIX_TIMESTAMP(last_time) - UNIX_TIMESTAMP(first_time))) as length, "
			+ "stat_date, mac, area_id "
			+ "from AreaStat "
			+ "where stat_date >= (select ifnull(max(stat_date), '0000-00-00') from AreaSessions) "
			+ "group by mac, stat_date, area_id "
			+ "on duplicate key update length = values(length)";
	/**
	 * Only devices present in today's Sessions are recounted; cnt is the number of their
	 * AreaSessions rows per area.
	 */
	static final String retention_area_stat = 
			"insert into MacAreaRetention "
			+ "select  AreaSessions.mac, area_id, count(AreaSessions.stat_date) as cnt "
			+ "from AreaSessions, Sessions "
			+ "where Sessions.stat_date = current_date() "
			+ "and Sessions.mac=AreaSessions.mac "
			+ "group by mac, area_id "
			+ "on duplicate key update cnt = values(cnt)";
	
	/* Number of distinct visitors of area, by hour
	 */
	static final String hourly_area_stat =
			"insert into AreaHourStat (stat_hour, visitors, area_id) "	
			+ "select CEIL(UNIX_TIMESTAMP(t.stat_hour_1)/3600), count(distinct mac) as visitors, area_id "
			+ "from (select date_add(t.stat_date, INTERVAL num-1 HOUR) as stat_hour_1, date_add(t.stat_date, INTERVAL num HOUR) as stat_hour_2, stat_date "
			+ " from (select distinct(stat_date) as stat_date from  AreaStat) as t, intervals) as t, AreaStat as a "
			+ "where t.stat_date = a.stat_date and ((a.first_time between t.stat_hour_1 and t.stat_hour_2) "
			+ "OR ( a.last_time between t.stat_hour_1 and t.stat_hour_2) OR (a.first_time <=  t.stat_hour_1 AND a.last_time >= t.stat_hour_2))  "
			+ "and a.stat_date >= (select DATE(ifnull(FROM_UNIXTIME(max(stat_hour)*3600), '0000-00-00')) from AreaHourStat)  "
			+ "group by t.stat_hour_1, area_id "
			+ "on duplicate key update stat_hour = values(stat_hour), visitors = values(visitors)";
	
	/**
	 * For today only, counts AreaStatSessions rows in which one device appears in two different
	 * areas, per ordered area pair. It stores them with the first area's visitors from
	 * AreaDailyStat, so daily_area_stat must run before it.
	 */
	static final String intersect_area_stat = 
			"insert into AreasIntersect (a_area_id, b_area_id, `intersect`, stat_date, visitors) " 
			+ "select a.area_id as a_area_id, b.area_id as b_area_id, count(b.mac) as `intersect`, a.stat_date, d.visitors "
			+ "from AreaDailyStat d, AreaStatSessions as a  inner join " 
			+ " AreaStatSessions as b "
			+ "on a.area_id != b.area_id and a.mac=b.mac and a.stat_date=b.stat_date "
			+ "where a.stat_date=d.stat_date and d.area_id = a.area_id and  a.stat_date=current_date() "
			+ "group by  a.area_id, b.area_id,a.stat_date "
			+ "on duplicate key update `intersect`=VALUES(`intersect`), visitors=VALUES(visitors)";
	
	static final String where_quality = "accurate=1";
	/**
	 * Counts distinct devices per hour and z value among accurate WifiStationMonitoring rows,
	 * storing z as floor.
	 */
	static final String hourly_stat = 
			"insert into hour_statistic (stat_hour, visitors, floor) "
			+ "SELECT  stat_hour, count(distinct mac, z), z "
			+ "FROM WifiStationMonitoring "
			+ "where "+where_quality+" and stat_hour >= (select ifnull(max(stat_hour), 0) from hour_statistic) "
			+ "group by stat_hour,z "
			+ "on duplicate key update stat_hour = values(stat_hour), visitors = values(visitors)";

	/**
	 * Order matters: Sessions, AreaSessions and AreaDailyStat are written by earlier entries
	 * before later entries read them.
	 */
	static final String[] updates = { 
				area_stat_dump_lock,
				area_stat_dump_copy,
				area_stat_dump_cleanup,
				area_stat_dump_unlock,
				area_stat_calc,
				sessions_stat,
				daily_stat,
				hourly_stat,
				retention_stat,
				sessions_mac_stat,
				daily_area_stat,
				hourly_area_stat,
				sessions_area_stat,
				retention_area_stat,
				intersect_area_stat
	};

}
