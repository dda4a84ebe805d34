package studio.beldavan.nutraide;

/** Application resources. */
public final class R {

  private R() {}

  /** Drawable resources. */
  public static final class drawable {

    public static int ic_launcher = 2130968583;

    private drawable() {}
  }

  /** Font resources. */
  public static final class font {

    public static int archivo_black = 2131034112;

    public static int caveat_variable = 2131034113;

    private font() {}
  }

  /** String resources. */
  public static final class string {

    public static int add_adult = 2131296256;

    public static int add_dinner = 2131296257;

    public static int add_ingredient = 2131296258;

    public static int add_item = 2131296259;

    public static int add_meal = 2131296260;

    public static int add_recipe = 2131296261;

    public static int adult_f = 2131296262;

    public static int adult_iron = 2131296263;

    public static int adult_m = 2131296264;

    public static int adult_one = 2131296265;

    public static int adult_profile = 2131296266;

    public static int age = 2131296267;

    public static int any_meal = 2131296269;

    public static int app_version = 2131296270;

    public static int apply_swap = 2131296271;

    public static int automatic = 2131296273;

    public static int automatic_target = 2131296274;

    public static int batch = 2131296275;

    public static int batch_hint = 2131296276;

    public static int breakfast = 2131296277;

    public static int calorie_mode = 2131296285;

    public static int calorie_profile_needed = 2131296286;

    public static int camille_update_app_id = 2131296287;

    public static int check_for_updates = 2131296305;

    public static int choose_photo = 2131296306;

    public static int close = 2131296307;

    public static int confirmed = 2131296310;

    public static int conflicts = 2131296311;

    public static int connect = 2131296312;

    public static int cook_portions = 2131296313;

    public static int daily_energy = 2131296314;

    public static int daily_upper = 2131296315;

    public static int diet = 2131296318;

    public static int diet_mismatch = 2131296319;

    public static int diner = 2131296320;

    public static int diners = 2131296321;

    public static int dinner = 2131296322;

    public static int edit = 2131296324;

    public static int edit_copy = 2131296325;

    public static int energy_target = 2131296326;

    public static int enter_manually = 2131296327;

    public static int estimated_energy = 2131296328;

    public static int fetch = 2131296329;

    public static int find_food = 2131296330;

    public static int find_recipe = 2131296331;

    public static int generate = 2131296332;

    public static int generic_error = 2131296333;

    public static int gluten_free = 2131296334;

    public static int groceries = 2131296335;

    public static int grocery_empty = 2131296336;

    public static int height = 2131296337;

    public static int hide = 2131296268;

    public static int height_needed = 2131296338;

    public static int high = 2131296339;

    public static int household = 2131296340;

    public static int import_recipe = 2131296341;

    public static int ingredients = 2131296344;

    public static int intake_source = 2131296345;

    public static int invalid_batch = 2131296346;

    public static int invite_code = 2131296347;

    public static int invite_failed = 2131296348;

    public static int invite_member = 2131296349;

    public static int keep_pairing = 2131296350;

    public static int keep_value = 2131296351;

    public static int language = 2131296352;

    public static int leftovers = 2131296353;

    public static int link_failed = 2131296354;

    public static int load_failed = 2131296355;

    public static int local = 2131296356;

    public static int lock = 2131296357;

    public static int low = 2131296358;

    public static int lunch = 2131296359;

    public static int manual = 2131296417;

    public static int manual_kcal = 2131296418;

    public static int match_required = 2131296419;

    public static int meal = 2131296420;

    public static int meal_actions = 2131296421;

    public static int meal_locked = 2131296422;

    public static int met = 2131296423;

    public static int missing = 2131296424;

    public static int name = 2131296425;

    public static int need_pair = 2131296427;

    public static int next = 2131296428;

    public static int no_eligible = 2131296429;

    public static int nutrition = 2131296431;

    public static int offline = 2131296432;

    public static int open_recipe = 2131296433;

    public static int other_item = 2131296434;

    public static int pair_failed = 2131296435;

    public static int partial_estimate = 2131296436;

    public static int pending = 2131296437;

    public static int personal_code = 2131296438;

    public static int photo_failed = 2131296439;

    public static int piece = 2131296440;

    public static int plan_failed = 2131296441;

    public static int planned_energy = 2131296442;

    public static int planned_kcal = 2131296443;

    public static int planner = 2131296444;

    public static int planning_week = 2131296445;

    public static int portions = 2131296446;

    public static int previous = 2131296447;

    public static int quantity = 2131296448;

    public static int reauthenticate = 2131296451;

    public static int recipe = 2131296452;

    public static int recipe_photo_add = 2131296453;

    public static int recipe_photo_discard = 2131296454;

    public static int recipe_photo_invalid = 2131296455;

    public static int recipe_photo_pair = 2131296456;

    public static int recipe_photo_replace = 2131296457;

    public static int recipe_photo_size = 2131296458;

    public static int recipe_photo_storage = 2131296459;

    public static int recipe_url = 2131296460;

    public static int recipe_yield = 2131296461;

    public static int recipes = 2131296462;

    public static int redeem_invite = 2131296463;

    public static int reference_group = 2131296464;

    public static int regenerate = 2131296465;

    public static int remove = 2131296466;

    public static int save = 2131296467;

    public static int save_failed = 2131296468;

    public static int seasons_source = 2131296469;

    public static int server = 2131296471;

    public static int servings_cooked = 2131296472;

    public static int settings = 2131296473;

    public static int sharing = 2131296474;

    public static int show = 2131296272;

    public static int snack = 2131296475;

    public static int source = 2131296477;

    public static int sources = 2131296478;

    public static int steps = 2131296483;

    public static int suggested = 2131296484;

    public static int swap = 2131296485;

    public static int sync_now = 2131296487;

    public static int syncing = 2131296488;

    public static int system = 2131296489;

    public static int take_photo = 2131296491;

    public static int tbsp = 2131296492;

    public static int title = 2131296494;

    public static int tsp = 2131296497;

    public static int unassessed = 2131296498;

    public static int unavailable = 2131296499;

    public static int unit = 2131296500;

    public static int unknown = 2131296501;

    public static int unlock = 2131296502;

    public static int upper_days = 2131296503;

    public static int vegan = 2131296504;

    public static int vegetarian = 2131296505;

    public static int weekly_coverage = 2131296506;

    public static int weekly_nutrition = 2131296507;

    public static int weekly_plan = 2131296508;

    public static int weekly_range = 2131296509;

    public static int weight = 2131296510;

    public static int yield_count = 2131296511;

    private string() {}
  }

  /** XML resources. */
  public static final class xml {

    public static int photos = 2131492864;

    private xml() {}
  }
}
