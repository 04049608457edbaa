/*
 * Seeds each user's current days from today and next-subscription days from the day after the last
 * current one, with ids from one counter starting at 1000. handle decodes the query and any JSON
 * body and passes them to the synchronized answer, which finds the user by api_token and picks the
 * current or next day list by the Temp suffix. saveItem accepts an order only when every meal,
 * category, item and add-on is in the seed catalog. setDay gives a moved day a new id and clears
 * its order, and per-user ratings replace the seed's.
 */
package mealsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the meals API (https://meals.example/api/v2/user/...), which can't be had here: the
 * JDK's own HTTP server on 127.0.0.1 at a free port, with its state in memory, seeded from
 * meals_api_seed.json (stubs/data) and laid out in dates from the day it starts. Every answer is
 * HTTP 200 with {"status", "message", "data"}; the "...Temp" endpoints work on the user's next
 * subscription.
 */
public class MealsApiServer {
    private static final String PREFIX = "/api/v2/user/";

    private final JSONObject seed;
    private final Map<String, User> users = new HashMap<>();
    private final Random random = new Random();
    private int nextDayId = 1000;
    private HttpServer http;

    static class Day {
        String id, date, freeze;
        JSONArray order;
    }

    static class User {
        String packageId;
        LocalDate subscriptionEnd;
        final List<Day> current = new ArrayList<>(), next = new ArrayList<>();
        final Map<String, String> ratings = new HashMap<>();
    }

    public MealsApiServer() throws IOException, JSONException {
        try (InputStream in = MealsApiServer.class.getResourceAsStream("/meals_api_seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        LocalDate today = LocalDate.now();
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject u = seedUsers.getJSONObject(i);
            User user = new User();
            user.packageId = u.getString("package_id");
            addDays(user.current, u.getJSONArray("current_days"), today);
            user.subscriptionEnd = user.current.isEmpty() ? today : LocalDate.parse(user.current.get(user.current.size() - 1).date);
            addDays(user.next, u.getJSONArray("next_days"), user.subscriptionEnd.plusDays(1));
            users.put(u.getString("api_token"), user);
        }
    }

    private void addDays(List<Day> days, JSONArray seedDays, LocalDate from) throws JSONException {
        for (int i = 0; i < seedDays.length(); i++) {
            JSONObject d = seedDays.getJSONObject(i);
            Day day = new Day();
            day.id = String.valueOf(nextDayId++);
            day.date = from.plusDays(d.getInt("offset")).toString();
            day.freeze = d.getString("freeze");
            day.order = d.optJSONArray("order");
            days.add(day);
        }
    }

    /** Serves on 127.0.0.1 at a free port. */
    public MealsApiServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(PREFIX, this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address that stands for https://meals.example/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The last day of the user's current subscription, as a signed-in session would know it. */
    public String subscriptionEndDate(String apiToken) {
        User user = users.get(apiToken);
        return user == null ? null : user.subscriptionEnd.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer;
        try {
            answer = answer(exchange.getRequestMethod(), endpoint, query, body.isEmpty() ? new JSONObject() : new JSONObject(body))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            answer = ("{\"status\":400,\"message\":\"Malformed request\",\"data\":{}}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Answers one call: GET calls read their parameters from the query, POST calls from the JSON
     * body.
     */
    public synchronized JSONObject answer(String method, String endpoint, Map<String, String> query, JSONObject body) throws JSONException {
        boolean post = method.equals("POST");
        String token = post ? body.optString("api_token", null) : query.get("api_token");
        User user = users.get(token);
        if (user == null) {
            return reply(401, "Unauthenticated: please sign in again", new JSONObject());
        }
        boolean temp = endpoint.endsWith("Temp");
        String call = temp ? endpoint.substring(0, endpoint.length() - 4) : endpoint;
        List<Day> days = temp ? user.next : user.current;
        String day = post ? body.optString("day") : query.get("day");
        switch ((post ? "POST " : "GET ") + call) {
            case "GET helpMeChoosePackage":
                return reply(200, "Success", new JSONObject().put("questionsAndPackage", questionsAndPackage()));
            case "GET getUserDays":
                JSONArray userDays = new JSONArray();
                for (Day d : days) {
                    userDays.put(new JSONObject().put("id", d.id).put("date", d.date).put("freeze", d.freeze)
                            .put("isMealSelected", d.order == null ? "0" : "1"));
                }
                return reply(200, "Success", new JSONObject().put("user_days", userDays));
            case "GET meals":
                if (findDay(days, day) == null) {
                    return reply(404, "This day is not in your subscription", new JSONObject());
                }
                return reply(200, "Success", mealsData(user, null));
            case "GET getOrderUser":
                Day ordered = findDay(days, day);
                if (ordered == null || ordered.order == null) {
                    return reply(404, "No meals are saved for this day", new JSONObject());
                }
                return reply(200, "Success", mealsData(user, ordered.order));
            case "POST saveItem":
                return saveItem(days, body);
            case "POST setDay":
                return setDay(days, body);
            case "POST chooseRandomFoodByDate":
                return chooseRandomFood(findDay(days, day));
            case "POST rateItem":
                return rateItem(user, body);
            default:
                return reply(404, "Unknown call " + method + " " + endpoint, new JSONObject());
        }
    }

    private static JSONObject reply(int status, String message, JSONObject data) throws JSONException {
        return new JSONObject().put("status", status).put("message", message).put("data", data);
    }

    private static Day findDay(List<Day> days, String date) {
        for (Day d : days) {
            if (d.date.equals(date)) {
                return d;
            }
        }
        return null;
    }

    private static Day dayById(List<Day> days, String id) {
        for (Day d : days) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    private JSONObject packageById(String id) throws JSONException {
        JSONArray packages = seed.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            if (packages.getJSONObject(i).getString("id").equals(id)) {
                return packages.getJSONObject(i);
            }
        }
        throw new JSONException("No package " + id);
    }

    private JSONArray packagesByIds(String ids) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : ids.split(",")) {
            list.put(packageById(id.trim()));
        }
        return list;
    }

    private JSONObject questionsAndPackage() throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject purposes = seed.getJSONObject("questions");
        for (String purpose : new String[]{"Gradual_Weight_Loss", "Fast_Weight_Loss", "Weight_Gain"}) {
            JSONObject questions = purposes.getJSONObject(purpose);
            JSONObject entries = new JSONObject();
            JSONArray keys = questions.names();
            for (int i = 0; i < keys.length(); i++) {
                JSONObject question = questions.getJSONObject(keys.getString(i));
                entries.put(keys.getString(i), new JSONObject().put("question", question)
                        .put("yes", packagesByIds(question.getString("yes_pack")))
                        .put("no", packagesByIds(question.getString("no_pack"))));
            }
            result.put(purpose, entries);
        }
        for (String list : new String[]{"Special_Cases", "Single_Meals"}) {
            result.put(list, packagesByIds(seed.getString(list)));
        }
        return result;
    }

    /**
     * The package's meals, or with an order only the chosen category, item and add-ons of each
     * meal, in the catalog's meal order. Items carry the user's rating where there is one.
     */
    private JSONObject mealsData(User user, JSONArray order) throws JSONException {
        JSONArray meals = new JSONArray();
        JSONArray catalog = seed.getJSONArray("meals");
        for (int m = 0; m < catalog.length(); m++) {
            JSONObject meal = catalog.getJSONObject(m);
            JSONObject chosen = order == null ? null : orderOf(order, meal.getString("id"));
            if (order != null && chosen == null) {
                continue;
            }
            JSONArray categories = new JSONArray();
            JSONArray seedCategories = meal.getJSONArray("categories");
            for (int c = 0; c < seedCategories.length(); c++) {
                JSONObject category = seedCategories.getJSONObject(c);
                if (chosen != null && !category.getString("id").equals(chosen.getString("category_id"))) {
                    continue;
                }
                JSONArray items = new JSONArray();
                JSONArray seedItems = category.getJSONArray("items");
                for (int i = 0; i < seedItems.length(); i++) {
                    JSONObject item = seedItems.getJSONObject(i);
                    if (chosen != null && !item.getString("id").equals(chosen.getString("item_id"))) {
                        continue;
                    }
                    JSONArray addons = new JSONArray();
                    JSONArray seedAddons = item.getJSONArray("addons");
                    for (int a = 0; a < seedAddons.length(); a++) {
                        JSONObject addon = seedAddons.getJSONObject(a);
                        if (chosen == null || contains(chosen.getJSONArray("addons"), addon.getString("id"))) {
                            addons.put(new JSONObject(addon.toString()).put("pivot",
                                    new JSONObject().put("item_id", item.getString("id")).put("addon_id", addon.getString("id"))));
                        }
                    }
                    String rating = user.ratings.getOrDefault(item.getString("id"), item.getString("rating"));
                    items.put(new JSONObject(item.toString()).put("category_id", category.getString("id"))
                            .put("rating", rating).put("addons", addons));
                }
                categories.put(new JSONObject(category.toString()).put("meal_id", meal.getString("id")).put("items", items));
            }
            meals.put(new JSONObject(meal.toString()).put("categories", categories)
                    .put("pivot", new JSONObject().put("package_id", user.packageId).put("meal_id", meal.getString("id"))));
        }
        return new JSONObject().put("meals", meals)
                .put("prefix_photo_item", seed.getString("prefix_photo_item"))
                .put("prefix_photo_addons", seed.getString("prefix_photo_addons"));
    }

    private static JSONObject orderOf(JSONArray order, String mealId) throws JSONException {
        for (int i = 0; i < order.length(); i++) {
            if (order.getJSONObject(i).getString("male_id").equals(mealId)) {
                return order.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray list, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject childById(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject saveItem(List<Day> days, JSONObject body) throws JSONException {
        Day day = dayById(days, body.optString("day_id"));
        if (day == null) {
            return reply(404, "This day is not in your subscription", new JSONObject());
        }
        JSONArray males = body.getJSONArray("males");
        for (int i = 0; i < males.length(); i++) {
            JSONObject chosen = males.getJSONObject(i);
            JSONObject meal = childById(seed.getJSONArray("meals"), chosen.optString("male_id"));
            JSONObject category = meal == null ? null : childById(meal.getJSONArray("categories"), chosen.optString("category_id"));
            JSONObject item = category == null ? null : childById(category.getJSONArray("items"), chosen.optString("item_id"));
            if (item == null) {
                return reply(422, "The chosen food does not belong to its meal", new JSONObject());
            }
            JSONArray addons = chosen.getJSONArray("addons");
            for (int a = 0; a < addons.length(); a++) {
                if (childById(item.getJSONArray("addons"), addons.getString(a)) == null) {
                    return reply(422, "The chosen add-on does not belong to its food", new JSONObject());
                }
            }
        }
        day.order = males;
        return reply(200, "Your meals are saved", new JSONObject());
    }

    private JSONObject setDay(List<Day> days, JSONObject body) throws JSONException {
        Day day = dayById(days, body.optString("old_day_id"));
        String newDate = body.optString("day");
        if (day == null) {
            return reply(404, "This day is not in your subscription", new JSONObject());
        }
        if (findDay(days, newDate) != null) {
            return reply(409, "This date is already chosen", new JSONObject());
        }
        day.id = String.valueOf(nextDayId++);
        day.date = LocalDate.parse(newDate).toString();
        day.order = null;
        return reply(200, "The day is moved", new JSONObject().put("day_id", day.id));
    }

    private JSONObject chooseRandomFood(Day day) throws JSONException {
        if (day == null) {
            return reply(404, "This day is not in your subscription", new JSONObject());
        }
        JSONArray order = new JSONArray();
        JSONArray catalog = seed.getJSONArray("meals");
        for (int m = 0; m < catalog.length(); m++) {
            JSONArray categories = catalog.getJSONObject(m).getJSONArray("categories");
            List<JSONObject> filled = new ArrayList<>();
            for (int c = 0; c < categories.length(); c++) {
                if (categories.getJSONObject(c).getJSONArray("items").length() > 0) {
                    filled.add(categories.getJSONObject(c));
                }
            }
            JSONObject category = filled.get(random.nextInt(filled.size()));
            JSONArray items = category.getJSONArray("items");
            order.put(new JSONObject().put("male_id", catalog.getJSONObject(m).getString("id"))
                    .put("category_id", category.getString("id"))
                    .put("item_id", items.getJSONObject(random.nextInt(items.length())).getString("id"))
                    .put("addons", new JSONArray()));
        }
        day.order = order;
        return reply(200, "Random food is chosen for " + day.date, new JSONObject());
    }

    private JSONObject rateItem(User user, JSONObject body) throws JSONException {
        String itemId = body.optString("item_id");
        double rating = body.optDouble("rating", 0);
        if (rating < 1 || rating > 5) {
            return reply(422, "Please choose from one to five stars", new JSONObject());
        }
        JSONArray catalog = seed.getJSONArray("meals");
        for (int m = 0; m < catalog.length(); m++) {
            JSONArray categories = catalog.getJSONObject(m).getJSONArray("categories");
            for (int c = 0; c < categories.length(); c++) {
                if (childById(categories.getJSONObject(c).getJSONArray("items"), itemId) != null) {
                    user.ratings.put(itemId, String.valueOf(rating));
                    return reply(200, "Thank you for your rating", new JSONObject());
                }
            }
        }
        return reply(404, "Unknown food", new JSONObject());
    }
}
