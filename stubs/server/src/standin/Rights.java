/*
 * Stand-in server (part of the stand-in for the publication's servers, see StandInServer):
 * who may read what. A device owns the store products it has receipts for, those its signed-in
 * accounts own (users.json) and the project's free products; a protected article needs one of
 * its products (or of a view holding it), a metered one a preview left in the metering period.
 */
package standin;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Rights {

    private final Data _data;
    private final State _state;

    Rights(Data data, State state) {
        _data = data;
        _state = state;
    }

    /** The reader account with this email, or null. */
    Map<String, Object> reader(String email) {
        for (Object o : Data.list(_data.users(), "readers")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> reader = (Map<String, Object>) o;
            if (email != null && email.equalsIgnoreCase(Data.str(reader, "email"))) {
                return reader;
            }
        }
        return null;
    }

    /** The reader with these credentials, or null. */
    Map<String, Object> checkReader(String email, String password) {
        Map<String, Object> reader = reader(email);
        return reader != null && password != null && password.equals(Data.str(reader, "password")) ? reader : null;
    }

    /** Product id to the sources it is owned through ("receipt", "integrator", "free"). */
    Map<String, List<String>> owned(State.Device device, Data.Pub pub) {
        Map<String, List<String>> owned = new LinkedHashMap<>();
        for (String productId : device.receipts(pub.id)) {
            owned.computeIfAbsent(productId, k -> new ArrayList<>()).add("receipt");
        }
        for (State.Association association : device.associations(pub.id).values()) {
            Map<String, Object> reader = reader(association.email);
            for (String productId : Data.strings(Data.map(reader, "owns"), pub.id)) {
                List<String> sources = owned.computeIfAbsent(productId, k -> new ArrayList<>());
                if (!sources.contains("integrator")) {
                    sources.add("integrator");
                }
            }
        }
        Map<String, Object> offers = Data.map(pub.project(), "offers");
        if (offers != null) {
            for (String productId : offers.keySet()) {
                if (Data.bool(Data.map(offers, productId), "isFree")) {
                    owned.computeIfAbsent(productId, k -> new ArrayList<>()).add("free");
                }
            }
        }
        return owned;
    }

    Map<String, Object> metering(Data.Pub pub) {
        return Data.map(pub.project(), "metering");
    }

    boolean meteringEnabled(Data.Pub pub) {
        return Data.bool(metering(pub), "enabled");
    }

    /** Start of the current metering period, in epoch milliseconds. */
    long periodStart(Data.Pub pub, long now) {
        LocalDate today = LocalDate.ofEpochDay(Math.floorDiv(now, 86400000L));
        String period = Data.str(metering(pub), "period");
        LocalDate start;
        if ("day".equals(period)) {
            start = today;
        } else if ("week".equals(period)) {
            start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        } else {
            start = today.withDayOfMonth(1);
        }
        return start.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    long nextPeriodStart(Data.Pub pub, long now) {
        LocalDate start = LocalDate.ofEpochDay(Math.floorDiv(periodStart(pub, now), 86400000L));
        String period = Data.str(metering(pub), "period");
        LocalDate next = "day".equals(period) ? start.plusDays(1)
                : "week".equals(period) ? start.plusWeeks(1) : start.plusMonths(1);
        return next.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    Set<String> consumedPreviews(State.Device device, Data.Pub pub, long now) {
        return device.previews(pub.id, periodStart(pub, now));
    }

    int remainingPreviews(State.Device device, Data.Pub pub, long now) {
        long threshold = Data.num(metering(pub), "threshold", 0);
        return (int) Math.max(0, threshold - consumedPreviews(device, pub, now).size());
    }

    /** The previewInfo object the project info and previews answers carry. */
    Map<String, Object> previewInfo(State.Device device, Data.Pub pub, long now) {
        if (!meteringEnabled(pub)) {
            return Json.obj("enabled", false);
        }
        return Json.obj(
                "enabled", true,
                "period", Data.str(metering(pub), "period"),
                "threshold", Data.num(metering(pub), "threshold", 0),
                "nextPeriodStart", nextPeriodStart(pub, now),
                "remainingPreviews", remainingPreviews(device, pub, now),
                "consumedPreviews", new ArrayList<Object>(consumedPreviews(device, pub, now)));
    }

    /** The product ids that unlock an article: its own and those of every view holding it. */
    Set<String> articleProducts(Data.Pub pub, String article, Map<String, Object> articleData) {
        Set<String> products = new LinkedHashSet<>(Data.strings(articleData, "productIds"));
        for (String view : Edge.viewNames(pub)) {
            Map<String, Object> viewData = pub.entity("view", view, true);
            for (Object o : Data.list(viewData, "elements")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> ref = (Map<String, Object>) o;
                if (article.equals(Data.str(ref, "article"))) {
                    products.addAll(Data.strings(viewData, "productIds"));
                }
            }
        }
        return products;
    }

    /**
     * The edge-auth scope this device gets for an article: "contents" when it may read it,
     * otherwise "thumbnails".
     */
    String articleScope(State.Device device, Data.Pub pub, String article, Map<String, Object> articleData) {
        String access = Data.str(articleData, "accessState");
        if (access == null || "free".equals(access)) {
            return "contents";
        }
        if (device == null) {
            return "thumbnails";
        }
        Set<String> products = articleProducts(pub, article, articleData);
        for (String owned : owned(device, pub).keySet()) {
            if (products.contains(owned)) {
                return "contents";
            }
        }
        if ("metered".equals(access) && meteringEnabled(pub)) {
            long now = System.currentTimeMillis();
            if (remainingPreviews(device, pub, now) > 0) {
                return "contents";
            }
            for (String contentId : new ArrayList<>(consumedPreviews(device, pub, now))) {
                if (contentId.contains("/article/" + article + ";") || contentId.contains("/article/" + article + "?")
                        || contentId.endsWith("/article/" + article)) {
                    return "contents";
                }
            }
        }
        return "thumbnails";
    }
}
