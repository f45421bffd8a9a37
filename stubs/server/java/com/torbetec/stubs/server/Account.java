/*
 * Part of the web service stand-in (see WebServer): one account's state, and what the service
 * computes from it: day statistics, sleep, habit scores, the feed and charts, all from the
 * uploaded minute records and the habit state.
 */
package com.torbetec.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Account {

    static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    static final int QUOTA = 5;

    /** One minute of watch data: unixSeconds,steps,calories,heartRate,skinTemp,gsr,sleepStage. */
    static class Record {
        long time;
        int steps;
        int heartRate;
        double calories;
        double skinTemp;
        double gsr;
        /** rem, deep, light, unknown or interruption; null while awake. */
        String stage;

        static Record parse(String line) {
            String[] f = line.trim().split(",", -1);
            Record r = new Record();
            r.time = Long.parseLong(f[0]);
            r.steps = Integer.parseInt(f[1]);
            r.calories = Double.parseDouble(f[2]);
            r.heartRate = Integer.parseInt(f[3]);
            r.skinTemp = Double.parseDouble(f[4]);
            r.gsr = Double.parseDouble(f[5]);
            r.stage = f.length > 6 && !f[6].isEmpty() ? f[6] : null;
            return r;
        }

        /** Awake activity: run at 140 steps a minute, walk below, bike with no steps and a heart rate of 110 or more. */
        String kind() {
            if (stage != null) return null;
            if (steps >= 140) return "run";
            if (steps > 0) return "walk";
            return heartRate >= 110 ? "bike" : null;
        }
    }

    static class Upload {
        String id;
        long received;
        List<Record> records;
        boolean done;
    }

    static class Habit {
        String id;
        String template;
        LocalDate created;
        String paused;
        int order;
        /** Goals by the day from which they hold. */
        TreeMap<LocalDate, JsonNode> goals = new TreeMap<LocalDate, JsonNode>();

        JsonNode goalOn(LocalDate day) {
            Map.Entry<LocalDate, JsonNode> e = goals.floorEntry(day);
            return e != null ? e.getValue() : goals.firstEntry().getValue();
        }
    }

    static class DayStats {
        int steps, brisk, moving, worn, walk, run, bike, restSum, restCount, records;
        double calories;
        int[] hourSteps = new int[24];
    }

    /** One night: consecutive minutes with a sleep stage. */
    class Sleep {
        List<Record> minutes = new ArrayList<Record>();
        Map<String, Integer> stageMinutes = new HashMap<String, Integer>();
        int interruptions, tossAndTurn;

        long start() { return minutes.get(0).time; }
        long end() { return minutes.get(minutes.size() - 1).time + 60; }
        int minutesOf(String stage) { return stageMinutes.getOrDefault(stage, 0); }
        int asleep() { return minutesOf("rem") + minutesOf("deep") + minutesOf("light") + minutesOf("unknown"); }
        /** The share of the night spent asleep, in percent. */
        int quality() { return Math.round(100f * asleep() / minutes.size()); }

        void add(Record r) {
            Record previous = minutes.isEmpty() ? null : minutes.get(minutes.size() - 1);
            minutes.add(r);
            stageMinutes.merge(r.stage, 1, Integer::sum);
            if (r.stage.equals("interruption") && (previous == null || !previous.stage.equals("interruption"))) interruptions++;
            if (!r.stage.equals("interruption") && r.steps > 0) tossAndTurn++;
        }

        ObjectNode toJson() {
            ArrayNode stages = NODES.arrayNode();
            ArrayNode events = NODES.arrayNode();
            ObjectNode stage = null;
            for (Record r : minutes) {
                if (stage == null || !stage.path("type").asText().equals(r.stage)) {
                    stage = obj("type", r.stage, "start_time", dateTime(r.time), "end_time", null, "minutes", 0);
                    stages.add(stage);
                    if (r.stage.equals("interruption")) events.add(obj("type", "interruption", "time", dateTime(r.time)));
                }
                stage.put("minutes", stage.get("minutes").asInt() + 1);
                stage.set("end_time", dateTime(r.time + 60));
                if (!r.stage.equals("interruption") && r.steps > 0) events.add(obj("type", "toss_and_turn", "time", dateTime(r.time)));
            }
            return obj("actual_seconds", end() - start(), "type", "sleep", "state", "complete",
                    "start_time", dateTime(start()), "end_time", dateTime(end()), "events", events, "stages", stages,
                    "sleep", obj("interruptions", interruptions, "quality", quality(), "interruption_minutes", minutesOf("interruption"),
                            "toss_and_turn", tossAndTurn, "unknown_minutes", minutesOf("unknown"), "light_minutes", minutesOf("light"),
                            "deep_minutes", minutesOf("deep"), "rem_minutes", minutesOf("rem")),
                    "version", 2);
        }
    }

    final String id;
    final String email;
    final String password;
    long joined = System.currentTimeMillis() / 1000;
    String refreshToken;
    ObjectNode settings = obj("timezone", ZoneId.systemDefault().getId(), "units", "imperial");
    ObjectNode profile;
    ObjectNode anatomy = obj("gender", "M", "height", 70, "weight", 160, "dob", 473385600);
    ObjectNode device;
    ObjectNode phone;
    byte[] avatar;
    final TreeMap<Long, Record> records = new TreeMap<Long, Record>();
    final List<Upload> uploads = new ArrayList<Upload>();
    final List<Habit> habits = new ArrayList<Habit>();
    private final Map<LocalDate, DayStats> statsMemo = new HashMap<LocalDate, DayStats>();
    private final Map<LocalDate, List<Sleep>> sleepMemo = new HashMap<LocalDate, List<Sleep>>();

    Account(String id, String email, String password) {
        this.id = id;
        this.email = email;
        this.password = password;
        String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        profile = obj("first_name", name, "last_name", "", "full_name", name, "avatar", null, "location", "", "joined", joined);
    }

    static ObjectNode obj(Object... keysAndValues) {
        ObjectNode o = NODES.objectNode();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.set((String) keysAndValues[i], WebServer.JSON.valueToTree(keysAndValues[i + 1]));
        }
        return o;
    }

    ZoneId zone() {
        return ZoneId.of(settings.path("timezone").asText(ZoneId.systemDefault().getId()));
    }

    LocalDate today() {
        return LocalDate.now(zone());
    }

    long dayStart(LocalDate day) {
        return day.atStartOfDay(zone()).toEpochSecond();
    }

    /** Hours east of UTC, as the user's zone has it now. */
    double tzOffset() {
        return zone().getRules().getOffset(Instant.now()).getTotalSeconds() / 3600.0;
    }

    ObjectNode dateTime(long time) {
        ZonedDateTime t = Instant.ofEpochSecond(time).atZone(zone());
        return obj("iso", t.toOffsetDateTime().toString(), "time_zone", obj("name", zone().getId(), "offset", t.getOffset().getTotalSeconds() / 60), "timestamp", time);
    }

    /** Adds the records of uploads whose processing time has passed. */
    void process(long processingMillis) {
        for (Upload u : uploads) {
            if (!u.done && System.currentTimeMillis() >= u.received + processingMillis) {
                for (Record r : u.records) records.put(r.time, r);
                u.done = true;
                changed();
            }
        }
    }

    /** Drops what was computed from the records, after they or the time zone changed. */
    void changed() {
        statsMemo.clear();
        sleepMemo.clear();
    }

    long lastSynced() {
        return uploads.isEmpty() ? 0 : uploads.get(uploads.size() - 1).received / 1000;
    }

    DayStats stats(LocalDate day) {
        DayStats s = statsMemo.get(day);
        if (s != null) return s;
        s = new DayStats();
        for (Record r : records.subMap(dayStart(day), dayStart(day.plusDays(1))).values()) {
            s.records++;
            s.steps += r.steps;
            s.calories += r.calories;
            s.hourSteps[Instant.ofEpochSecond(r.time).atZone(zone()).getHour()] += r.steps;
            if (r.heartRate > 0) s.worn++;
            String kind = r.kind();
            if (r.stage == null && r.steps > 0) s.moving++;
            if (r.stage == null && r.steps >= 60) s.brisk++;
            if ("walk".equals(kind)) s.walk++;
            if ("run".equals(kind)) s.run++;
            if ("bike".equals(kind)) s.bike++;
            if (r.stage == null && kind == null && r.heartRate > 0) {
                s.restSum += r.heartRate;
                s.restCount++;
            }
        }
        statsMemo.put(day, s);
        return s;
    }

    /** The nights that end on the day. */
    List<Sleep> sleeps(LocalDate day) {
        List<Sleep> nights = sleepMemo.get(day);
        if (nights != null) return nights;
        long start = dayStart(day), end = dayStart(day.plusDays(1));
        nights = new ArrayList<Sleep>();
        Sleep night = null;
        List<Record> around = new ArrayList<Record>(records.subMap(start - 86400, end + 86400).values());
        around.add(null);
        for (Record r : around) {
            if (night != null && (r == null || r.stage == null || r.time - night.end() > 60)) {
                if (night.end() > start && night.end() <= end) nights.add(night);
                night = null;
            }
            if (r != null && r.stage != null) {
                if (night == null) night = new Sleep();
                night.add(r);
            }
        }
        sleepMemo.put(day, nights);
        return nights;
    }

    int hourSteps(DayStats s, int from, int to) {
        int sum = 0;
        for (int h = from; h < to; h++) sum += s.hourSteps[h];
        return sum;
    }

    /** The epoch second a clock habit measures on the day: the first bedtime or the last rising. */
    Long clockTime(String template, LocalDate day) {
        List<Sleep> nights = sleeps(day);
        if (nights.isEmpty()) return null;
        return template.equals("consistent_bedtime") ? nights.get(0).start() : nights.get(nights.size() - 1).end();
    }

    /** The day's score of a habit template: a number, [hours, minutes], or null without data. */
    JsonNode score(String template, LocalDate day) {
        DayStats s = stats(day);
        switch (template) {
            case "consistent_bedtime":
            case "regular_rising":
                Long time = clockTime(template, day);
                if (time == null) return null;
                ZonedDateTime t = Instant.ofEpochSecond(time).atZone(zone());
                return NODES.arrayNode().add(t.getHour()).add(t.getMinute());
            case "more_night_sleep":
                int asleep = 0;
                for (Sleep night : sleeps(day)) asleep += night.asleep();
                return NODES.numberNode(asleep);
            case "steps_per_day": return NODES.numberNode(s.steps);
            case "burn_more_calories": return NODES.numberNode(Math.round(s.calories));
            case "morning_stroll": return NODES.numberNode(hourSteps(s, 5, 12));
            case "afternoon_stroll": return NODES.numberNode(hourSteps(s, 12, 17));
            case "evening_stroll": return NODES.numberNode(hourSteps(s, 17, 23));
            case "more_day_activity": return NODES.numberNode(s.brisk);
            case "reduce_inactivity": return NODES.numberNode(s.moving);
            case "wear_and_sync_full_time": return NODES.numberNode(s.worn);
            case "bike_ride": return NODES.numberNode(s.bike);
            case "run": return NODES.numberNode(s.run);
            default: return null;
        }
    }

    /** Minutes of a number or clock score; an evening goal's clock counts after-midnight times as the next day. */
    static double value(JsonNode score, JsonNode goal) {
        if (!score.isArray()) return score.asDouble();
        int minutes = score.get(0).asInt() * 60 + score.get(1).asInt();
        return goal.get(0).asInt() >= 12 && score.get(0).asInt() < 12 ? minutes + 1440 : minutes;
    }

    static boolean performed(JsonNode score, JsonNode goal, ObjectNode template) {
        if (score == null || goal == null) return false;
        double s = value(score, goal), g = value(goal, goal);
        return template.path("goal_type").asText().equals("at_most") ? s <= g : s >= g;
    }

    boolean performed(Habit h, ObjectNode template, LocalDate day) {
        return performed(score(h.template, day), h.goalOn(day), template);
    }

    /** Weeks in a row, before the week of monday, in which the habit met its quota (at most 2). */
    int tier(Habit h, ObjectNode template, LocalDate monday) {
        int tier = 0;
        for (LocalDate week = monday.minusWeeks(1); tier < 2 && !week.plusDays(6).isBefore(h.created); week = week.minusWeeks(1)) {
            int days = 0;
            for (int i = 0; i < 7; i++) if (performed(h, template, week.plusDays(i))) days++;
            if (days < QUOTA) break;
            tier++;
        }
        return tier;
    }

    int points(Habit h, ObjectNode template, LocalDate day) {
        return performed(h, template, day) ? 25 * (tier(h, template, day.with(DayOfWeek.MONDAY)) + 1) : 0;
    }

    boolean activeOn(Habit h, LocalDate day) {
        return h.paused == null && !h.created.isAfter(day);
    }

    int totalPoints(Map<String, ObjectNode> templates) {
        int points = 0;
        for (Habit h : habits) {
            for (LocalDate d = h.created; !d.isAfter(today()); d = d.plusDays(1)) points += points(h, templates.get(h.template), d);
        }
        return points;
    }

    ObjectNode userInfo(Map<String, ObjectNode> templates) {
        int points = totalPoints(templates);
        // without a registered watch the fields are null, as GET /v1/device gives them
        JsonNode d = device == null ? NODES.objectNode() : device;
        ObjectNode watch = obj("model", device == null ? null : "B1", "firmware_version", d.path("firmware_version").asText(null),
                "bootloader_version", d.path("bootloader_version").asText(null), "serial_number", d.path("serial_number").asText(null));
        return obj("id", id, "facebook_id", null, "level", 1 + points / 1000, "email", email, "settings", settings, "tzoffset", tzOffset(),
                "progress", obj("current", points % 1000, "next", 1000), "profile", profile, "anatomy", anatomy, "device", watch,
                "last_synced", lastSynced());
    }

    /** The goal as the habit's requirement words it: "4000", "1 hr 30 min", "10:30 pm". */
    static String goalWords(JsonNode goal, String units) {
        if (goal.isArray()) {
            int h = goal.get(0).asInt();
            return (h % 12 == 0 ? 12 : h % 12) + ":" + String.format("%02d", goal.get(1).asInt()) + (h < 12 ? " am" : " pm");
        }
        long m = Math.round(goal.asDouble());
        if (!units.equals("timedelta")) return String.valueOf(m);
        return ((m >= 60 ? m / 60 + " hr " : "") + (m % 60 > 0 || m < 60 ? m % 60 + " min" : "")).trim();
    }

    /** Test hook: the account and its habits become the given number of days older. */
    void age(int days) {
        joined -= days * 86400L;
        profile.put("joined", joined);
        for (Habit h : habits) {
            h.created = h.created.minusDays(days);
            TreeMap<LocalDate, JsonNode> goals = new TreeMap<LocalDate, JsonNode>();
            for (Map.Entry<LocalDate, JsonNode> e : h.goals.entrySet()) goals.put(e.getKey().minusDays(days), e.getValue());
            h.goals = goals;
        }
    }

    static String goalText(JsonNode goal) {
        return goal.isArray() ? goal.get(0).asInt() + ":" + String.format("%02d", goal.get(1).asInt()) : String.valueOf(Math.round(goal.asDouble()));
    }

    ObjectNode dailySummary(LocalDate day, Map<String, ObjectNode> templates) {
        DayStats s = stats(day);
        ArrayNode list = NODES.arrayNode();
        for (Habit h : habits) {
            if (!activeOn(h, day)) continue;
            ObjectNode template = templates.get(h.template);
            JsonNode score = score(h.template, day), goal = h.goalOn(day);
            boolean done = performed(score, goal, template);
            String actual = null;
            int progress = done ? 100 : 0;
            if (score != null && score.isArray()) {
                actual = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochSecond(clockTime(h.template, day)).atZone(zone())) + " " + zone().getId();
            } else if (score != null) {
                actual = String.valueOf(score.asLong());
                progress = (int) Math.min(100, Math.round(100 * score.asDouble() / Math.max(1, goal.asDouble())));
            }
            list.add(obj("template_name", h.template, "result", done ? "win" : day.isBefore(today()) ? "lose" : "in_progress",
                    "progress_bar", progress, "goal_value", goalText(goal), "actual_value", actual));
        }
        return obj("date", day.toString(), "statistics", obj("steps", s.steps, "calories", Math.round(s.calories),
                "resting_heartrate", s.restCount > 0 ? s.restSum / s.restCount : null), "habits", list);
    }

    ObjectNode habitJson(Habit h, ObjectNode template, LocalDate day) {
        LocalDate monday = day.with(DayOfWeek.MONDAY), today = today();
        ArrayNode scores = NODES.arrayNode();
        for (int i = 0; i < 7; i++) {
            LocalDate d = monday.plusDays(i);
            JsonNode score = d.isAfter(today) ? null : score(h.template, d);
            int state = (performed(score, h.goalOn(d), template) ? 1 : 0) | (d.isBefore(today) ? 4 : 0);
            scores.add(obj("day", d.toString(), "goal", h.goalOn(d), "score", score, "state", state));
        }
        boolean thisWeek = !today.isBefore(monday) && today.isBefore(monday.plusDays(7));
        ObjectNode copy = template.get("copy").deepCopy();
        copy.put("requirement", String.format(copy.path("requirement").asText(),
                goalWords(h.goalOn(monday.plusDays(6).isAfter(today) ? today : monday.plusDays(6)), template.path("goal_units").asText())));
        int state = thisWeek ? scores.get(today.getDayOfWeek().getValue() - 1).get("state").asInt() : 4;
        return obj("id", h.id, "template_id", h.template, "template_name", h.template, "category", template.get("category"),
                "copy", copy, "goal", obj("current", h.goalOn(today), "pending", h.goals.lastEntry().getValue()),
                "goal_units", template.get("goal_units"), "goal_type", template.get("goal_type"), "quota", QUOTA,
                "sort_order", h.order, "tier", tier(h, template, monday), "state", state, "daily_scores", scores,
                "paused", h.paused, "sealed", monday.plusDays(7).isAfter(today) ? null : monday.plusDays(7).toString());
    }

    ArrayNode feed(LocalDate day, Map<String, ObjectNode> templates) {
        ArrayNode items = NODES.arrayNode();
        DayStats s = stats(day);
        List<Sleep> nights = sleeps(day);
        if (s.records == 0 && nights.isEmpty()) return items;
        long start = dayStart(day), end = dayStart(day.plusDays(1));
        long eventTime = Math.min(end - 1, System.currentTimeMillis() / 1000);
        int sleepMinutes = 0, awoken = 0, quality = 0, points = 0, hit = 0, total = 0;
        for (Sleep n : nights) {
            sleepMinutes += n.asleep();
            awoken += n.interruptions;
            quality += n.quality();
            ObjectNode item = obj("type", "sleep", "id", "sleep-" + n.start(), "event_time", n.end(), "tzoffset", tzOffset(),
                    "start_time", n.start(), "end_time", n.end(), "times_awoken", n.interruptions, "duration_awoken", n.minutesOf("interruption"));
            int hr = 0;
            for (Record r : n.minutes) hr += r.heartRate;
            item.put("heart_rate", hr / n.minutes.size());
            items.add(item);
        }
        // activities: at least 10 minutes in a row of walking, running or cycling
        List<Record> run = new ArrayList<Record>();
        List<Record> dayRecords = new ArrayList<Record>(records.subMap(start, end).values());
        dayRecords.add(null);
        for (Record r : dayRecords) {
            Record last = run.isEmpty() ? null : run.get(run.size() - 1);
            if (last != null && (r == null || r.time - last.time > 60 || !last.kind().equals(r.kind()))) {
                if (run.size() >= 10) {
                    items.add(obj("type", last.kind(), "id", last.kind() + "-" + run.get(0).time, "event_time", last.time + 60,
                            "tzoffset", tzOffset(), "start_time", run.get(0).time, "end_time", last.time + 60));
                }
                run.clear();
            }
            if (r != null && r.kind() != null) run.add(r);
        }
        for (Habit h : habits) {
            if (!activeOn(h, day)) continue;
            ObjectNode template = templates.get(h.template);
            total++;
            int p = points(h, template, day);
            if (p == 0) continue;
            hit++;
            points += p;
            items.add(obj("type", "notification", "id", "habit-" + h.id + "-" + day, "event_time", eventTime, "tzoffset", tzOffset(),
                    "start", start, "end", end, "notification", obj("title", template.path("title").asText(),
                            "message", "You met your " + template.path("title").asText() + " goal.", "points", p),
                    "habit", obj("name", h.template)));
        }
        ObjectNode summary = obj("type", "day", "id", "day-" + day, "day", day.toString(), "event_time", eventTime, "tzoffset", tzOffset(),
                "points", points, "steps", s.steps, "calories", Math.round(s.calories), "activity", s.moving, "sleep", sleepMinutes,
                "sleep_quality", nights.isEmpty() ? 0.0 : (double) quality / nights.size(), "times_awoken", awoken,
                "habits_hit", hit, "habits_total", total, "bike_duration", s.bike, "run_duration", s.run, "walk_duration", s.walk);
        if (s.restCount > 0) summary.put("resting_heartrate", (double) s.restSum / s.restCount);
        items.insert(0, summary);
        return items;
    }

    ObjectNode sleepSummary(LocalDate day) {
        int[] sum = new int[7];
        List<Sleep> nights = sleeps(day);
        for (Sleep n : nights) {
            sum[0] += n.quality();
            sum[1] += n.minutesOf("interruption");
            sum[2] += n.interruptions;
            sum[3] += n.tossAndTurn;
            sum[4] += n.minutesOf("deep");
            sum[5] += n.minutesOf("light");
            sum[6] += n.minutesOf("rem");
        }
        return obj("content", obj("quality", nights.isEmpty() ? 0 : sum[0] / nights.size(), "interruption_minutes", sum[1],
                "interruptions", sum[2], "toss_and_turn", sum[3], "deep_minutes", sum[4], "light_minutes", sum[5], "rem_minutes", sum[6]));
    }

    /** Averages per night over the week that ends on the day; null without nights. */
    ObjectNode sleepTrend(LocalDate day) {
        float quality = 0, minutes = 0, interruptions = 0, tossAndTurn = 0;
        int nights = 0;
        for (int i = 0; i < 7; i++) {
            for (Sleep n : sleeps(day.minusDays(i))) {
                nights++;
                quality += n.quality();
                minutes += n.asleep();
                interruptions += n.interruptions;
                tossAndTurn += n.tossAndTurn;
            }
        }
        ObjectNode sleep = nights == 0 ? obj("quality", null, "minutes", null, "interruptions", null, "toss_and_turn", null)
                : obj("quality", quality / nights, "minutes", minutes / nights, "interruptions", interruptions / nights, "toss_and_turn", tossAndTurn / nights);
        return obj("content", obj("sleep", sleep));
    }

    ObjectNode chart(long start, long end) {
        int interval = 60;
        String[] names = {"calories", "steps", "heartrate", "gsr", "skin_temp"};
        ObjectNode metrics = NODES.objectNode();
        for (int m = 0; m < names.length; m++) {
            ArrayNode values = NODES.arrayNode();
            double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            int count = 0;
            // end is the start of the last minute asked for (the app steps back from the activity's end)
            for (long t = start; t <= end; t += interval) {
                Map.Entry<Long, Record> e = records.ceilingEntry(t);
                Record r = e != null && e.getKey() < t + interval ? e.getValue() : null;
                Double v = null;
                if (r != null && (m != 2 || r.heartRate > 0)) {
                    double[] all = {r.calories, r.steps, r.heartRate, r.gsr, r.skinTemp};
                    v = all[m];
                }
                values.add(v == null ? null : NODES.numberNode(v));
                if (v != null) {
                    sum += v;
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                    count++;
                }
            }
            metrics.set(names[m], obj("avg", count > 0 ? sum / count : 0, "min", count > 0 ? min : 0, "max", count > 0 ? max : 0, "sum", sum, "values", values));
        }
        return obj("starttime", start, "endtime", end, "interval", interval, "metrics", metrics);
    }
}
