// The query segment of the com.talrora SDK (TalroraQueryCondition), as DataStoreServer reads it:
// "-;" then clauses "column.op.value;". A number literal ends in "n" ("20n"); _coord holds
// [longitude, latitude] and wic's radius is in kilometres.
package localserver;

import java.util.List;
import java.util.Map;

final class Query {
    private Query() {
    }

    static boolean matches(Map<String, Object> record, String segment) {
        for (String clause : segment.substring(2).split(";")) {
            if (clause.isEmpty()) {
                continue;
            }
            String[] parts = clause.split("\\.", 3);
            if (!holds(record.get(parts[0]), record.containsKey(parts[0]), parts[1], parts.length > 2 ? parts[2] : "")) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(Object field, boolean present, String op, String value) {
        switch (op) {
            case "exist": return present == value.equals("1");
            case "eq": return present && compare(field, value) == 0;
            case "neq": return !present || compare(field, value) != 0;
            case "lt": return present && compare(field, value) < 0;
            case "lte": return present && compare(field, value) <= 0;
            case "gt": return present && compare(field, value) > 0;
            case "gte": return present && compare(field, value) >= 0;
            case "is": return String.valueOf(field).equals(value);
            case "isn": return !String.valueOf(field).equals(value);
            case "sw": return field instanceof String && ((String) field).startsWith(value);
            case "nsw": return !(field instanceof String && ((String) field).startsWith(value));
            case "in":
                for (String one : value.split(",")) {
                    if (present && compare(field, one) == 0) {
                        return true;
                    }
                }
                return false;
            default: // wic, wib, wip on _coord
                if (!(field instanceof List) || ((List<?>) field).size() < 2) {
                    return false;
                }
                double lon = ((Number) ((List<?>) field).get(0)).doubleValue(), lat = ((Number) ((List<?>) field).get(1)).doubleValue();
                String[] t = value.split(",");
                double[] v = new double[t.length];
                for (int i = 0; i < t.length; i++) {
                    v[i] = Double.parseDouble(t[i]);
                }
                if (op.equals("wic")) {
                    double dLat = Math.toRadians(lat - v[1]), dLon = Math.toRadians(lon - v[0]);
                    double h = Math.pow(Math.sin(dLat / 2), 2)
                            + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(v[1])) * Math.pow(Math.sin(dLon / 2), 2);
                    return 2 * 6371 * Math.asin(Math.sqrt(h)) <= v[2];
                } else if (op.equals("wib")) {
                    return lon >= Math.min(v[0], v[2]) && lon <= Math.max(v[0], v[2]) && lat >= Math.min(v[1], v[3]) && lat <= Math.max(v[1], v[3]);
                }
                boolean inside = false; // wip: ray casting over the vertices
                for (int i = 0, j = v.length - 2; i < v.length - 1; j = i, i += 2) {
                    if ((v[i + 1] > lat) != (v[j + 1] > lat)
                            && lon < (v[j] - v[i]) * (lat - v[i + 1]) / (v[j + 1] - v[i + 1]) + v[i]) {
                        inside = !inside;
                    }
                }
                return inside;
        }
    }

    /** Numbers compare as numbers ("20n", or plain digits against a number field); the rest as text. */
    private static int compare(Object field, String value) {
        String text = value.endsWith("n") && number(value.substring(0, value.length() - 1)) != null
                ? value.substring(0, value.length() - 1) : value;
        Double literal = number(text);
        if (field instanceof Number && literal != null) {
            return Double.compare(((Number) field).doubleValue(), literal);
        }
        return String.valueOf(field).compareTo(text);
    }

    private static Double number(String text) {
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
