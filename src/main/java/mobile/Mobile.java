/*
 * The app's own engine: the food catalogue and starter recipes bundled as JSON resources, week
 * planning and analysis, per-portion nutrition, bulk recipe tools and the recipe archive. Every
 * call takes and returns JSON text, so the Kotlin side only builds and parses strings.
 */
package mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stateless static facade: the catalogue is parsed once by load() and then shared by the
 * nutrition, planning and coverage code, while the archive and recipe-tool methods work only on
 * their own input.
 */
public final class Mobile {
    private Mobile() {}

    /** Plan slots in display order, and each slot's share of an adult's daily energy. */
    private static final String[] SLOTS = {"breakfast", "lunch", "dinner", "snack"};
    /**
     * Indexed like SLOTS, and the four shares add up to 1.0. slotIndex maps an unknown slot to 4,
     * which is past this array, so portions() falls back to .25 for it.
     */
    private static final double[] SHARES = {.25, .35, .3, .1};

    /**
     * Catalogue foods by id, null until load() runs. It is assigned last, so a non-null value also
     * means nutrients is ready.
     */
    private static Map<String, JSONObject> foods;
    /**
     * Nutrient definitions in catalogue order. A nutrient's position here is its index in every
     * Profile array, in every analyze() day row and in the coverage loop.
     */
    private static List<JSONObject> nutrients;

    /** No-op hook, called when Replica is loaded. */
    public static void touch() {}

    /** The catalogue: {"foods":[...],"nutrients":[...]}. */
    public static String catalog() { return resource("catalog.json"); }

    /** The starter recipes as a JSON array. */
    public static String starter() { return resource("starter.json"); }

    /** Opens the sync replica stored at path. */
    public static Replica openReplica(String path) throws Exception { return ReplicaEngine.open(path); }

    private static String resource(String name) {
        // The name has no leading slash, so it resolves against this class's package. An absent
        // resource fails as "missing_<name>" and read errors are wrapped, so callers see only
        // unchecked exceptions.
        try (InputStream in = Mobile.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("missing_" + name);
            return new String(readAll(in), UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void load() throws JSONException {
        // Synchronized lazy loading: only the first call parses the catalogue.
        if (foods != null) return;
        JSONObject root = new JSONObject(catalog());
        Map<String, JSONObject> byId = new HashMap<>();
        // A repeated food id keeps the last entry, and a food without an id is stored under "".
        for (JSONObject food : objects(root.optJSONArray("foods"))) byId.put(food.optString("id"), food);
        nutrients = objects(root.optJSONArray("nutrients"));
        foods = byId;
    }

    /** Per-portion nutrient values of a recipe and, per nutrient, the foods or texts with no data. */
    private static final class Profile {
        /**
         * Sized from nutrients, so a Profile can only be built after load().
         */
        final double[] value = new double[nutrients.size()];
        /**
         * One insertion-ordered set per nutrient, listing the line keys that lacked data for it.
         */
        final List<Set<String>> missing = sets(value.length);
    }

    private static Profile profile(JSONObject recipe) throws JSONException {
        // Needed because Profile's array size and the per-nutrient ids both come from the loaded
        // catalogue.
        load();
        Profile p = new Profile();
        for (JSONObject line : objects(recipe.optJSONArray("lines"))) {
            // A line is identified by its food id, or by its trimmed free text when it has no
            // food. That key is what appears in the missing lists.
            String id = line.optString("food"), key = id.isEmpty() ? line.optString("text").trim() : id;
            // To-taste lines and blank lines count neither as data nor as missing.
            if (line.optBoolean("toTaste") || key.isEmpty()) continue;
            // An unknown food gives NaN grams, so its key is reported as missing for every
            // nutrient.
            JSONObject food = foods.get(id), per = food == null ? null : food.optJSONObject("per100g");
            double grams = food == null ? Double.NaN : grams(food, line);
            for (int i = 0; i < p.value.length; i++) {
                // optDouble without a default yields NaN when the food lacks this nutrient, which
                // marks only this nutrient as missing.
                double v = per == null ? Double.NaN : per.optDouble(nutrients.get(i).optString("id"));
                // Worked example: 200 g of a food at 50 kcal per 100 g in a recipe of yield 4 adds
                // 200 × 50 / 100 / 4 = 25 kcal per portion.
                if (Double.isNaN(grams) || Double.isNaN(v)) p.missing.get(i).add(key);
                else p.value[i] += grams * v / 100 / yieldOf(recipe);
            }
        }
        return p;
    }

    /** Grams of a line's quantity, or NaN when its unit cannot be converted for that food. */
    private static double grams(JSONObject food, JSONObject line) {
        // Density defaults to 1, so volumes count as the same number of grams, and a missing or
        // non-numeric qty becomes 0.
        double qty = num(line, "qty"), density = food.optDouble("density", 1);
        // A line without a unit is counted in pieces, which can only convert through gramsPer.
        String unit = line.optString("unit").isEmpty() ? "piece" : line.optString("unit");
        JSONObject per = food.optJSONObject("gramsPer");
        // A food's own gramsPer table wins over the fixed units. For example, with "piece":120, a
        // qty of 2 gives 240 g.
        if (per != null && per.has(unit)) return qty * per.optDouble(unit);
        int i = Arrays.asList("g", "kg", "ml", "l", "tsp", "tbsp").indexOf(unit);
        // A teaspoon counts as 5 ml and a tablespoon as 15 ml, both scaled by density. For
        // example, 2 tbsp at density 0.9 gives 2 × 15 × 0.9 = 27 g. Any other unit gives NaN.
        return i < 0 ? Double.NaN : qty * new double[] {1, 1000, density, 1000 * density, 5 * density, 15 * density}[i];
    }

    /**
     * Runs a plan action (analyze, generate or swap) over one week and returns its meals, daily
     * energy, weekly coverage, groceries and issue codes. Deleted meals leave their slot empty.
     */
    public static String planJSON(String request) throws JSONException {
        // eligible() reads foods and profile() reads nutrients, so the catalogue must be loaded
        // first.
        load();
        JSONObject req = new JSONObject(request);
        String action = req.optString("action", "analyze"), week = req.optString("week");
        // The TreeMap orders recipes by id, so the rotation in choose() and the suggestion ties in
        // coverage() do not depend on input order. A repeated id keeps the last recipe.
        Map<String, JSONObject> recipes = new TreeMap<>();
        for (JSONObject r : objects(req.optJSONArray("recipes"))) recipes.put(r.optString("id"), r);
        List<JSONObject> sorted = new ArrayList<>(recipes.values());
        Map<String, Profile> profiles = new HashMap<>();
        for (JSONObject r : sorted) profiles.put(r.optString("id"), profile(r));
        List<JSONObject> adults = objects(req.optJSONArray("adults"));
        // The diets of all adults are merged, so a chosen recipe must suit every adult at once.
        Set<String> diets = new HashSet<>(), issues = new LinkedHashSet<>();
        for (JSONObject a : adults) diets.addAll(strings(a.optJSONArray("diets")));
        Map<String, JSONObject> plan = new HashMap<>();
        for (JSONObject m : objects(req.optJSONArray("meals"))) {
            // Meals are keyed by day and slot, so a later entry for the same slot overrides an
            // earlier one, and a deleted entry clears whatever came before it.
            if (m.optBoolean("deleted")) plan.remove(key(m.optInt("day"), m.optString("slot")));
            else plan.put(key(m.optInt("day"), m.optString("slot")), m);
        }
        boolean swap = action.equals("swap");
        // The action is checked after the request is parsed. Analyze changes no slot, generate
        // fills every slot, and swap fills a single slot.
        if (!swap && !action.equals("generate") && !action.equals("analyze")) {
            throw new IllegalArgumentException("unknown_action");
        }
        // Days are walked in order, so a meal placed for day d−1 in this loop is already a
        // neighbour when choose() runs for day d.
        for (int day = 0; day < 7; day++) for (String slot : SLOTS) {
            JSONObject old = plan.get(key(day, slot));
            // Swap targets the requested day (0 when absent) and slot (dinner when absent).
            // Generate targets every slot.
            boolean wanted = swap ? day == req.optInt("day") && slot.equals(req.optString("slot", "dinner"))
                    : action.equals("generate");
            // Locked and batch meals are kept, so a swap aimed at one returns the plan unchanged.
            if (!wanted || old != null && fixed(old)) continue;
            // The current recipe is passed as the one to avoid, so both swap and generate replace
            // a meal with a different recipe when another is eligible.
            JSONObject r = choose(eligible(sorted, slot, diets), day, slot, week,
                    old == null ? "" : old.optString("recipe"), plan);
            // Without a candidate, the slot keeps its previous meal, if any.
            if (r == null) { issues.add("no_eligible_recipe"); continue; }
            // Replacing a meal copies it, so its other fields survive. A newly created meal starts
            // unlocked.
            JSONObject meal = old == null ? new JSONObject().put("locked", false) : new JSONObject(old.toString());
            plan.put(key(day, slot), meal.put("day", day).put("slot", slot).put("recipe", r.optString("id"))
                    .put("portions", portions(adults, slot, profiles.get(r.optString("id")))));
        }
        // Sorted by day, then by slot order, with unknown slots last.
        List<JSONObject> meals = new ArrayList<>(plan.values());
        meals.sort(Comparator.comparingInt((JSONObject m) -> m.optInt("day"))
                .thenComparingInt(m -> slotIndex(m.optString("slot"))));
        // A meal naming an unknown recipe gets no nutrition or groceries. The issue is listed
        // once, because issues is a set.
        for (JSONObject m : meals) if (!recipes.containsKey(m.optString("recipe"))) issues.add("missing_recipe");
        JSONArray input = req.optJSONArray("meals");
        // Analyze echoes the input meals array as given, deleted entries included. Groceries and
        // the analysis always use the resolved plan.
        JSONObject reply = new JSONObject().put("meals", !action.equals("analyze") ? new JSONArray(meals)
                : input == null ? new JSONArray() : input)
                .put("groceries", groceries(meals, recipes));
        analyze(reply, meals, adults, sorted, profiles);
        return reply.put("issues", new JSONArray(issues)).toString();
    }

    /**
     * For example, day 2 and "lunch" give "2:lunch".
     */
    private static String key(int day, String slot) { return day + ":" + slot; }

    private static int slotIndex(String slot) {
        int i = Arrays.asList(SLOTS).indexOf(slot);
        // Unknown slots get the index after snack, so they sort last.
        return i < 0 ? SLOTS.length : i;
    }

    /** A locked meal or one that belongs to a batch is never replaced. */
    private static boolean fixed(JSONObject meal) {
        // Replacement and coverage suggestions both skip these meals.
        return meal.optBoolean("locked") || !meal.optString("batch").isEmpty();
    }

    /** Recipes for a slot (any slot when null) whose every food suits all the given diets. */
    private static List<JSONObject> eligible(List<JSONObject> recipes, String slot, Set<String> diets) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : recipes) {
            // A recipe without a slot, or with an empty one, counts as fitting any slot. A null
            // slot, as coverage() passes, accepts every recipe.
            String s = r.optString("slot", "any");
            boolean ok = slot == null || s.equals(slot) || s.equals("any") || s.isEmpty();
            for (JSONObject line : objects(r.optJSONArray("lines"))) {
                JSONObject food = foods.get(line.optString("food"));
                // When any diet is set, a text-only line or an unknown food rules the recipe out,
                // because it has no diet list to check. With no diets, only the slot filter
                // applies.
                if (!diets.isEmpty() && (food == null || !strings(food.optJSONArray("diets")).containsAll(diets))) {
                    ok = false;
                }
            }
            if (ok) out.add(r);
        }
        return out;
    }

    /**
     * Picks a recipe by rotating through the options by day and week, skipping the one to avoid
     * and, when possible, the recipes of the same slot on the neighbouring days.
     */
    private static JSONObject choose(List<JSONObject> options, int day, String slot, String week, String avoid,
            Map<String, JSONObject> plan) {
        // The fallback is the first option that is not avoided. It is returned when every option
        // repeats a neighbouring day's recipe.
        JSONObject fallback = null, before = plan.get(key(day - 1, slot)), after = plan.get(key(day + 1, slot));
        for (int i = 0; i < options.size(); i++) {
            // The rotation starts at day + week.hashCode(), and floorMod keeps the index in range
            // for negative hashes. For example, with 5 options and an offset of 3, the order tried
            // is 3, 4, 0, 1, 2, so the next day starts one further on.
            JSONObject r = options.get(Math.floorMod(day + week.hashCode() + i, options.size()));
            String id = r.optString("id");
            if (id.equals(avoid)) continue;
            if (fallback == null) fallback = r;
            if ((before == null || !id.equals(before.optString("recipe")))
                    && (after == null || !id.equals(after.optString("recipe")))) return r;
        }
        // Null when there are no options or only the avoided one.
        return fallback;
    }

    /** Portions per adult: the slot's share of the adult's energy over the recipe's kcal per portion. */
    private static JSONObject portions(List<JSONObject> adults, String slot, Profile p) throws JSONException {
        JSONObject out = new JSONObject();
        // Without an energy nutrient in the catalogue, kcal is 0 and every adult gets 1 portion.
        int s = slotIndex(slot), energy = index("energy");
        double kcal = energy < 0 ? 0 : p.value[energy];
        for (JSONObject a : adults) {
            // An adult without a positive energy target is planned at 2000 kcal.
            double daily = num(a, "energy") > 0 ? num(a, "energy") : 2000;
            // The result is rounded to quarter portions. For example, 2000 × .35 = 700 kcal for
            // lunch, over 280 kcal per portion, gives 2.5. An unknown slot uses a .25 share.
            double v = kcal > 0 ? Math.round(daily * (s < SHARES.length ? SHARES[s] : .25) / kcal * 4) / 4.0 : 1;
            // The result is clamped to between half a portion and three portions.
            out.put(a.optString("id"), Math.max(.5, Math.min(3, v)));
        }
        return out;
    }

    /**
     * Sums each meal's lines: qty × portions eaten / yield, or the cooked portions for a batch
     * (its leftovers add nothing). Kilograms and litres become grams and millilitres.
     */
    private static JSONArray groceries(List<JSONObject> meals, Map<String, JSONObject> recipes) throws JSONException {
        Map<String, JSONObject> lines = new LinkedHashMap<>();
        for (JSONObject meal : meals) {
            JSONObject recipe = recipes.get(meal.optString("recipe")), portions = meal.optJSONObject("portions");
            if (recipe == null) continue;
            // Portions are summed over all adults, and negative portions are ignored.
            double eaten = 0;
            if (portions != null) for (String k : keys(portions)) eaten += Math.max(0, num(portions, k));
            // A batch meal uses its cooked portions instead. When cooked is absent it gives 0, and
            // the factor check below then skips every line.
            if (!meal.optString("batch").isEmpty()) eaten = num(meal, "cooked");
            // For example, portions of 1.5 and 2.5 with a yield of 2 give a factor of 2, so a 300
            // g line adds 600 g.
            double factor = eaten / yieldOf(recipe);
            for (JSONObject line : objects(recipe.optJSONArray("lines"))) {
                String food = line.optString("food"), text = line.optString("text").trim(),
                        unit = line.optString("unit");
                if (factor <= 0 || food.isEmpty() && text.isEmpty()) continue;
                double qty = num(line, "qty") * factor;
                // To-taste lines are kept as a single entry per food, with no amount, under the
                // pseudo-unit "toTaste".
                if (line.optBoolean("toTaste")) { unit = "toTaste"; qty = 0; }
                else if (unit.equals("kg") || unit.equals("l")) { unit = unit.equals("l") ? "ml" : "g"; qty *= 1000; }
                // The key joins the food id (or lowercased text) with the unit. The same food in
                // different units stays on separate lines, while kg and g merge after the
                // conversion above, so 1.2 kg becomes 1200 under ":g".
                String id = (food.isEmpty() ? "text:" + text.toLowerCase(Locale.ROOT) : food) + ":" + unit;
                JSONObject g = lines.get(id);
                if (g == null) lines.put(id, g = new JSONObject().put("id", id).put("food", food).put("text", text)
                        .put("qty", 0.0).put("unit", unit));
                g.put("qty", g.getDouble("qty") + qty);
            }
        }
        // Rounding happens only after all meals are summed, so per-meal rounding errors do not
        // build up.
        for (JSONObject g : lines.values()) g.put("qty", round(g.getDouble("qty")));
        return new JSONArray(lines.values());
    }

    /** Adds "daily" (energy per planned day and adult) and "coverage" (weekly nutrients per adult). */
    private static void analyze(JSONObject reply, List<JSONObject> meals, List<JSONObject> adults,
            List<JSONObject> recipes, Map<String, Profile> profiles) throws JSONException {
        JSONArray daily = new JSONArray(), coverage = new JSONArray();
        // The energy index may be -1 when the catalogue has no energy nutrient. The kcal and
        // incomplete steps below check for this.
        int size = nutrients.size(), energy = index("energy");
        for (JSONObject adult : adults) {
            String id = adult.optString("id");
            double[][] days = new double[7][size];
            boolean[] planned = new boolean[7], incomplete = new boolean[7];
            List<Set<String>> missing = sets(size);
            for (JSONObject meal : meals) {
                int day = meal.optInt("day", -1);
                // Meals outside days 0–6 are left out of both daily and coverage.
                if (day < 0 || day > 6) continue;
                // A day counts as planned even when this adult eats nothing on it, so it still
                // gets a daily row.
                planned[day] = true;
                JSONObject portions = meal.optJSONObject("portions");
                // Portions are looked up by this adult's id. An adult absent from a meal's
                // portions eats none of it.
                double eaten = portions == null ? 0 : num(portions, id);
                Profile p = profiles.get(meal.optString("recipe"));
                if (eaten <= 0) continue;
                // A meal with an unknown recipe adds no values but marks its day incomplete.
                if (p == null) { incomplete[day] = true; continue; }
                for (int i = 0; i < size; i++) {
                    // For example, 1.5 portions of a 400 kcal recipe add 600 kcal to that day.
                    days[day][i] += eaten * p.value[i];
                    missing.get(i).addAll(p.missing.get(i));
                }
                // A day is flagged only when energy data is missing. Gaps in other nutrients show
                // only in the coverage rows.
                if (energy >= 0 && !p.missing.get(energy).isEmpty()) incomplete[day] = true;
            }
            for (int day = 0; day < 7; day++) {
                if (planned[day]) daily.put(new JSONObject().put("day", day).put("adult", id)
                        .put("kcal", energy < 0 ? 0 : round(days[day][energy])).put("incomplete", incomplete[day]));
            }
            for (int i = 0; i < size; i++) {
                coverage.put(coverage(adult, i, days, missing.get(i), meals, recipes, profiles));
            }
        }
        reply.put("daily", daily).put("coverage", coverage);
    }

    /**
     * One weekly coverage row. Met from 90% of the target; high above rangeMax (7 × the daily
     * upper, or target × "high"). A low row suggests the eligible recipe richest in the nutrient
     * and, when one exists, a planned unlocked non-batch meal of its slot to replace.
     */
    private static JSONObject coverage(JSONObject adult, int i, double[][] days, Set<String> missing,
            List<JSONObject> meals, List<JSONObject> recipes, Map<String, Profile> profiles) throws JSONException {
        JSONObject n = nutrients.get(i);
        // Daily targets and uppers are scaled by 7, because coverage is weekly.
        double total = 0, upper = num(n, "upper"), target = target(n, adult) * 7;
        JSONArray upperDays = new JSONArray();
        for (int day = 0; day < 7; day++) {
            total += days[day][i];
            // upperDays lists single days above the daily upper, even when the weekly total is
            // fine.
            if (upper > 0 && days[day][i] > upper) upperDays.put(day);
        }
        // For example, an upper of 100 gives a rangeMax of 700. Without an upper, a target of 350
        // with "high":2 also gives 700. With neither, rangeMax is 0 and the status is never high.
        double rangeMax = upper > 0 ? upper * 7 : target * num(n, "high");
        // The status is unknown when there is no target, or when nothing was counted but data was
        // missing. Otherwise a weekly target of 350 makes 320 met (at least 315) and 300 low.
        String status = target <= 0 || total == 0 && !missing.isEmpty() ? "unknown"
                : rangeMax > 0 && total > rangeMax ? "high" : total >= target * .9 ? "met" : "low";
        JSONObject row = new JSONObject().put("adult", adult.optString("id")).put("nutrient", n.optString("id"))
                .put("status", status).put("total", round(total)).put("target", round(target))
                .put("unit", n.optString("unit")).put("missing", new JSONArray(missing))
                .put("dailyUpper", upper).put("rangeMax", round(rangeMax)).put("upperDays", upperDays);
        JSONObject best = null;
        // Only a low row searches for a suggestion. It uses this adult's own diets, not the
        // group's, and accepts a recipe of any slot.
        for (JSONObject r : status.equals("low")
                ? eligible(recipes, null, new HashSet<>(strings(adult.optJSONArray("diets"))))
                : new ArrayList<JSONObject>()) {
            double v = profiles.get(r.optString("id")).value[i];
            // The comparison is strict, so on a tie the recipe with the smaller id wins, since
            // recipes arrive sorted by id.
            if (v > 0 && (best == null || v > profiles.get(best.optString("id")).value[i])) best = r;
        }
        if (best == null) return row;
        String id = best.optString("id"), slot = best.optString("slot", "any");
        row.put("suggestion", id);
        // Meals are scanned in day and slot order, so the earliest replaceable meal not already
        // using the suggestion is proposed.
        for (JSONObject m : meals) {
            boolean sameSlot = slot.isEmpty() || slot.equals("any") || slot.equals(m.optString("slot"));
            if (sameSlot && !fixed(m) && !m.optString("recipe").equals(id)) {
                return row.put("suggestionDay", m.optInt("day")).put("suggestionSlot", m.optString("slot"));
            }
        }
        return row;
    }

    /** Daily target for an adult: energy follows the adult's own target when set, else the group's. */
    private static double target(JSONObject n, JSONObject adult) {
        // The energy target follows the adult's own positive energy value before any catalogue
        // target.
        if (n.optString("id").equals("energy") && num(adult, "energy") > 0) return num(adult, "energy");
        JSONObject t = n.optJSONObject("target");
        // A plain numeric target applies to everyone, and a negative one becomes 0.
        if (t == null) return Math.max(0, num(n, "target"));
        double v = num(t, adult.optString("group", "adultM"));
        // A missing group falls back to "adultM", as does a group whose value is absent or not
        // positive.
        return v > 0 ? v : num(t, "adultM");
    }

    private static int index(String nutrient) {
        // A linear search, returning -1 when the nutrient is not in the catalogue.
        for (int i = 0; i < nutrients.size(); i++) if (nutrients.get(i).optString("id").equals(nutrient)) return i;
        return -1;
    }

    /** Runs a recipe action; "nutrition" returns each catalogue nutrient per portion. */
    public static String run(String payload) throws JSONException {
        JSONObject p = new JSONObject(payload);
        // Any action other than nutrition is rejected.
        if (!p.optString("action").equals("nutrition")) throw new IllegalArgumentException("unknown_action");
        // A missing recipe is treated as an empty one, so every value is 0 and no nutrient lists
        // missing items.
        Profile profile = profile(p.optJSONObject("recipe") == null ? new JSONObject() : p.optJSONObject("recipe"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < nutrients.size(); i++) out.put(new JSONObject().put("id", nutrients.get(i).optString("id"))
                .put("value", round(profile.value[i])).put("missing", new JSONArray(profile.missing.get(i))));
        return new JSONObject().put("nutrients", out).toString();
    }

    /** Adds the linked recipe's title and titleFr to each method step that carries a recipeId. */
    public static String resolveRecipeLinks(String recipesArray) throws JSONException {
        JSONArray recipes = new JSONArray(recipesArray);
        Map<String, JSONObject> byId = new HashMap<>();
        // A repeated id keeps the last recipe. Links may point to any recipe in the same array,
        // including the step's own.
        for (JSONObject r : objects(recipes)) byId.put(r.optString("id"), r);
        for (JSONObject r : objects(recipes)) for (JSONObject step : objects(r.optJSONArray("method"))) {
            JSONObject linked = byId.get(step.optString("recipeId"));
            // The has() check stops steps without a recipeId from matching a recipe whose id is
            // "".
            if (step.has("recipeId") && linked != null) {
                step.put("title", linked.optString("title")).put("titleFr", linked.optString("titleFr"));
            }
        }
        // The parsed array is edited in place and returned, so steps with unknown links stay as
        // they were.
        return recipes.toString();
    }

    /** Applies one bulk change (book, tag, renameTag, unit or food); returns copies of the changed recipes. */
    public static String recipeTools(String request) throws JSONException {
        JSONObject q = new JSONObject(request);
        // Only "to" is trimmed, and "from" must match exactly.
        String action = q.optString("action"), from = q.optString("from"), to = q.optString("to").trim();
        double factor = q.optDouble("factor", 0);
        boolean line = action.equals("unit") || action.equals("food"), rename = action.equals("renameTag");
        if (!line && !rename && !action.equals("book") && !action.equals("tag")) {
            throw new IllegalArgumentException("unknown_action");
        }
        // Missing arguments return an empty array instead of throwing: no "to", no "from" for line
        // and rename actions, or a unit change without a positive factor.
        if (to.isEmpty() || (line || rename) && from.isEmpty() || action.equals("unit") && !(factor > 0)) return "[]";
        JSONArray out = new JSONArray();
        for (JSONObject original : objects(q.optJSONArray("recipes"))) {
            // Each recipe is copied through its JSON text before editing.
            JSONObject r = new JSONObject(original.toString());
            boolean changed = false;
            if (action.equals("book")) {
                changed = !to.equals(r.optString("book"));
                r.put("book", to);
            } else if (!line) {
                List<String> tags = strings(r.optJSONArray("tags")), next = new ArrayList<>();
                // renameTag leaves recipes without the old tag alone. The plain tag action adds
                // "to" to every recipe.
                if (rename && !tags.contains(from)) continue;
                for (String t : tags) {
                    // The rebuilt list drops duplicates and renames "from". For example, [a, b, a]
                    // with tag c becomes [a, b, c], and renaming a to b in [a, b] gives [b].
                    if (!next.contains(rename && t.equals(from) ? to : t)) next.add(rename && t.equals(from) ? to : t);
                }
                if (!next.contains(to)) next.add(to);
                changed = !next.equals(tags);
                r.put("tags", new JSONArray(next));
            } else for (JSONObject l : objects(r.optJSONArray("lines"))) {
                // The action names ("unit", "food") are also the line fields that are matched and
                // rewritten.
                if (!l.optString(action).equals(from)) continue;
                l.put(action, to);
                // The quantity is scaled and rounded to four decimals. For example, 0.5 with
                // factor 240 gives 120.
                if (action.equals("unit")) l.put("qty", Math.round(num(l, "qty") * factor * 10000) / 10000.0);
                // A unit rename with factor 1 onto the same unit counts as no change.
                changed |= !to.equals(from) || action.equals("unit") && factor != 1;
            }
            if (changed) out.put(r);
        }
        return out.toString();
    }

    /** A recipe archive that passed verification. */
    public static final class RecipeArchive {
        /**
         * Only verifyRecipeArchive creates this, after read() accepted the bytes.
         */
        private final byte[] payload;

        /**
         * Package-private, so callers cannot build an unverified archive.
         */
        RecipeArchive(byte[] payload) { this.payload = payload; }

        /** The verified archive bytes. */
        public byte[] getPayload() { return payload.clone(); }
    }

    /** Packs a JSON array of recipes, given as UTF-8 bytes, into a recipe archive. */
    public static byte[] exportRecipeArchive(byte[] json) { return exportRecipeArchive(new String(json, UTF_8)); }

    /**
     * Packs recipes into a ZIP: manifest.json, recipes.json (without "archiveAssets") and one
     * assets/recipeId/name file per decoded "archiveAssets" entry. A repeated id keeps the last.
     */
    public static byte[] exportRecipeArchive(String json) {
        try {
            // The map keeps insertion order, and removing an id before putting it again moves a
            // repeated id to its last position.
            Map<String, JSONObject> recipes = new LinkedHashMap<>();
            for (JSONObject r : objects(new JSONArray(json))) {
                // Archive ids must be strings, as read() requires on import.
                if (!(r.opt("id") instanceof String)) throw invalid();
                recipes.remove(r.optString("id"));
                recipes.put(r.optString("id"), new JSONObject(r.toString()));
            }
            Map<String, byte[]> assets = new LinkedHashMap<>();
            for (JSONObject r : recipes.values()) {
                // Assets are taken out of the recipe, so recipes.json never carries the Base64
                // copies.
                Object files = r.remove("archiveAssets");
                if (files instanceof JSONObject) for (String name : keys((JSONObject) files)) {
                    assets.put("assets/" + r.optString("id") + "/" + name,
                            Base64.getMimeDecoder().decode(((JSONObject) files).getString(name)));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                // The manifest count is the number of distinct recipes. read() requires it to
                // equal the length of recipes.json.
                entry(zip, "manifest.json", new JSONObject().put("format", "nutraide-recipes").put("version", 1)
                        .put("count", recipes.size()).toString().getBytes(UTF_8));
                entry(zip, "recipes.json", new JSONArray(recipes.values()).toString().getBytes(UTF_8));
                for (Map.Entry<String, byte[]> e : assets.entrySet()) entry(zip, e.getKey(), e.getValue());
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            // Every failure, including malformed JSON, is reported only as archive_invalid.
            throw invalid();
        }
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** Checks an archive and returns it; throws IllegalArgumentException("archive_invalid") otherwise. */
    public static RecipeArchive verifyRecipeArchive(byte[] archive) {
        // read() throws archive_invalid on any failure. The copy keeps later changes to the
        // caller's array out of the archive.
        read(archive);
        return new RecipeArchive(archive.clone());
    }

    /**
     * Returns the archive's recipes with each asset restored as "asset_<name>" (Base64), where the
     * export and the method steps read it; the cover under the recipe's "photo" name. A JPEG cover
     * also becomes an inline "image" when the data URI stays under 100,000 characters.
     */
    public static String importRecipeArchive(byte[] archive) throws JSONException {
        // read() returns each recipe's assets as Base64 under archiveAssets.
        JSONArray recipes = read(archive);
        for (JSONObject r : objects(recipes)) {
            Object restored = r.remove("archiveAssets");
            JSONObject assets = restored instanceof JSONObject ? (JSONObject) restored : new JSONObject();
            for (String name : keys(assets)) {
                // The cover is stored under the recipe's photo name. Without a photo name, it is
                // not stored as an asset but can still become the image.
                String key = name.equals("cover") ? r.optString("photo") : name;
                if (!key.isEmpty()) r.put("asset_" + key, assets.getString(name));
            }
            String cover = assets.optString("cover"), uri = "data:image/jpeg;base64," + cover;
            // Four Base64 characters decode to the first three bytes. With no cover, this decodes
            // nothing and no image is set.
            byte[] head = Base64.getDecoder().decode(cover.substring(0, Math.min(4, cover.length())));
            // FF D8 is the JPEG start-of-image marker.
            if (head.length > 1 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8 && uri.length() < 100_000) {
                r.put("image", uri);
            }
        }
        return recipes.toString();
    }

    /** Reads and checks an archive into its recipes, with each recipe's assets as Base64 "archiveAssets". */
    private static JSONArray read(byte[] archive) {
        try {
            Map<String, byte[]> files = new LinkedHashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    // Each entry is read to its end before the next one is requested.
                    byte[] data = readAll(zip);
                    // Directory entries and repeated entry names both reject the archive.
                    if (e.isDirectory() || files.put(e.getName(), data) != null) throw invalid();
                }
            }
            // A missing manifest.json or recipes.json gives a null here. The resulting exception
            // is caught below as archive_invalid.
            JSONObject manifest = new JSONObject(new String(files.remove("manifest.json"), UTF_8));
            JSONArray recipes = new JSONArray(new String(files.remove("recipes.json"), UTF_8));
            // The version and the count must both equal the integers 1 and the array length
            // exactly.
            if (!"nutraide-recipes".equals(manifest.opt("format")) || !Objects.equals(manifest.opt("version"), 1)
                    || !Objects.equals(manifest.opt("count"), recipes.length())) throw invalid();
            Map<String, JSONObject> byId = new HashMap<>();
            for (int i = 0; i < recipes.length(); i++) {
                JSONObject r = recipes.getJSONObject(i);
                // Recipe ids must be strings and unique. Any archiveAssets inside recipes.json is
                // dropped, so only ZIP entries supply assets.
                if (!(r.opt("id") instanceof String) || byId.put(r.getString("id"), r) != null) throw invalid();
                r.remove("archiveAssets");
            }
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                // The -1 limit keeps empty parts. Only paths of the form assets/<known id>/<name>
                // are accepted, and any other leftover file rejects the archive.
                String[] parts = e.getKey().split("/", -1);
                JSONObject r = parts.length == 3 && parts[0].equals("assets") ? byId.get(parts[1]) : null;
                if (r == null) throw invalid();
                if (!r.has("archiveAssets")) r.put("archiveAssets", new JSONObject());
                // Asset bytes are re-encoded as standard Base64, which importRecipeArchive later
                // copies and decodes.
                r.getJSONObject("archiveAssets").put(parts[2], Base64.getEncoder().encodeToString(e.getValue()));
            }
            return recipes;
        } catch (Exception e) {
            throw invalid();
        }
    }

    /**
     * A fresh exception is made on each call, with the single code that callers see for any
     * archive failure.
     */
    private static IllegalArgumentException invalid() { return new IllegalArgumentException("archive_invalid"); }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until end of stream without closing it, so the caller owns the stream. On a
        // ZipInputStream this stops at the end of the current entry.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A recipe's yield, or 1 when it is missing or not positive. */
    private static double yieldOf(JSONObject recipe) { return num(recipe, "yield") > 0 ? num(recipe, "yield") : 1; }

    /** A finite number from a number or numeric string, else 0. */
    private static double num(JSONObject o, String key) {
        // optDouble also parses numeric strings. A missing key, NaN or infinity all become 0.
        double v = o.optDouble(key, 0);
        return Double.isNaN(v) || Double.isInfinite(v) ? 0 : v;
    }

    /**
     * Rounds to two decimals, for example 3.14159 → 314.159 → 314 → 3.14.
     */
    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    private static List<Set<String>> sets(int size) {
        List<Set<String>> out = new ArrayList<>();
        // Insertion-ordered sets, so missing lists keep the order in which items were first seen.
        for (int i = 0; i < size; i++) out.add(new LinkedHashSet<>());
        return out;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        // A null array yields an empty list, and elements that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
        }
        return out;
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        // Copies the keys into a list, in the object's iteration order.
        for (Iterator<String> i = o.keys(); i.hasNext(); ) out.add(i.next());
        return out;
    }

    private static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // Elements that are not strings are dropped, and a null array gives an empty list.
            if (array.opt(i) instanceof String) out.add(array.optString(i));
        }
        return out;
    }
}
