/*
 * Looks up icon paths by name from a tab-separated classpath catalogue, and ranks icon names
 * against free text the user types. Each typed word is expanded through a built-in table that maps
 * Bulgarian words to icon-name fragments. The first call that reaches the nested holder builds the
 * catalogue and the word table, and every later call shares them read-only. search lowercases and
 * splits the text, turns each word into a needle list via needlesOf, and has rank score every
 * catalogue name. A name that fails any word is dropped, and the rest are sorted by the first
 * word's score, with ties kept in catalogue order.
 */
package bg.market.desktop.ui.till;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Каталогът от Material Symbols (Filled), зареден като данни от ресурс. Символите
 * се търсят и по смисъл, не само по точно име: на каса човек пита "пари", а не
 * "attach_money".
 *
 * <h2>Търсенето</h2>
 *
 * Думите се сравняват като подниз (за да намери и "плащане" → payments), а всяка
 * написана дума трябва да съвпадне сама или чрез синоним.
 */
public final class IconSet {

    /**
     * The leading slash makes Class.getResourceAsStream resolve the path from the classpath root
     * rather than from this class's package.
     */
    private static final String RESOURCE = "/icons/material-filled.tsv";

    /**
     * The class has only static members, so it is never instantiated.
     */
    private IconSet(){}

    /** Зарежда каталога един единствен път, чак при първо ползване. */
    private static final class Holder {
        /**
         * The JVM initializes Holder once, at the first call that touches it, and class
         * initialization is synchronized, so no extra locking is needed. ICONS must come before
         * NAMES, which copies its keys. If load throws, the first caller gets an
         * ExceptionInInitializerError.
         */
        static final Map<String, String> ICONS = load();
        /**
         * List.copyOf gives an unmodifiable list, so names() and an empty search can hand out this
         * same instance without callers changing it.
         */
        static final List<String> NAMES = List.copyOf(ICONS.keySet());
        /**
         * Reads SYNONYMS, which is set during IconSet's own initialization before any method can
         * reach Holder, so declaring it at the end of the class is harmless.
         */
        static final Map<String, List<String>> WORDS = words();
    }

    /**
     * If the resource is missing, the map is empty: path returns null, has returns false, and
     * search returns an empty list for any text.
     */
    private static Map<String, String> load() {
        // LinkedHashMap keeps file order, which becomes the catalogue order behind names() and
        // behind ties in search.
        Map<String, String> icons = new LinkedHashMap<>();
        try (InputStream in = IconSet.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                return Collections.emptyMap();
            }
            try (BufferedReader reader =
                         new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    // The first tab needs at least one character on each side, so lines without a
                    // tab, "\tx" (no name) and "x\t" (no path) are skipped. Only the first tab
                    // splits the line, so the path part may itself contain tabs.
                    if (tab > 0 && tab < line.length() - 1) {
                        // A repeated name replaces the earlier path but keeps the position of its
                        // first occurrence, because re-inserting into a LinkedHashMap does not
                        // move the key.
                        icons.put(line.substring(0, tab), line.substring(tab + 1));
                    }
                }
            }
        } catch (IOException e) {
            // Wrapped unchecked because load runs inside a static initializer, which cannot throw
            // checked exceptions.
            throw new UncheckedIOException(e);
        }
        return Collections.unmodifiableMap(icons);
    }

    /**
     * Всяка дума до имената, които я изразяват – смислови псевдоними, а не превод:
     * "пари" трябва да намери {@code payments}.
     */
    private static Map<String, List<String>> words() {
        Map<String, List<String>> words = new LinkedHashMap<>();
        for (String entry : SYNONYMS) {
            // Every SYNONYMS entry must contain '='; with none, indexOf returns -1 and
            // substring(0, -1) throws during Holder initialization.
            int eq = entry.indexOf('=');
            // "кутия=inventory,package,archive,box" becomes key "кутия" with the list [inventory,
            // package, archive, box]. List order matters, because rank charges 3 per position. A
            // later entry with the same key would replace the earlier one.
            words.put(entry.substring(0, eq), List.of(entry.substring(eq + 1).split(",")));
        }
        return Collections.unmodifiableMap(words);
    }

    /** Пътят на иконата, или {@code null} ако няма такава. */
    public static String path(String name) {
        // A null name returns null before reaching the map.
        return name == null ? null : Holder.ICONS.get(name);
    }

    /** Има ли такава икона. */
    public static boolean has(String name) {
        // Like path, this treats null as absent rather than querying the map.
        return name != null && Holder.ICONS.containsKey(name);
    }

    /** Всички имена, в реда на каталога. */
    public static List<String> names() {
        return Holder.NAMES;
    }

    /**
     * Иконите, подходящи за написаното: всяка дума трябва да съвпадне сама или чрез
     * смислов синоним ({@code пари}). Водещо е точното – едноименна икона винаги е
     * на първо място.
     *
     * @param typed търсене; празно връща всички, в реда на каталога
     */
    public static List<String> search(String typed) {
        // Lowercasing with Locale.ROOT keeps results independent of the machine's default locale
        // and its special case rules.
        String text = typed == null ? "" : typed.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            // Returns the shared unmodifiable list itself, not a copy.
            return Holder.NAMES;
        }
        // Splits on runs of whitespace, commas, semicolons and underscores, so "shopping_cart"
        // becomes two words matched separately. Text that starts with a separator, such as
        // ",пари", gives an empty first token, which is skipped below.
        String[] tokens = text.split("[\\s,;_]+");
        List<List<String>> needles = new ArrayList<>();
        for (String token : tokens) {
            if (!token.isEmpty()) {
                // Adds one needle list per non-empty token, in typed order. rank orders results by
                // the first list only.
                needles.add(needlesOf(token));
            }
        }
        /* По-нисък ранг = по-добро съвпадение. При равен ранг се запазва редът на
           каталога, така че списъкът остава предсказуем. */
        Map<String, Integer> ranked = new LinkedHashMap<>();
        for (String name : Holder.NAMES) {
            // whole turns only spaces into underscores, so "shopping cart" can hit a name
            // "shopping_cart" exactly (rank 0), while "shopping,cart" cannot. If every token was
            // empty, for example with the text ",,;", needles is empty and every name scores 1, so
            // all names come back in catalogue order.
            int rank = rank(name, needles, text.replace(' ', '_'));
            // A rank of -1 means some typed word found none of its needles in the name.
            if (rank >= 0) {
                ranked.put(name, rank);
            }
        }
        List<String> found = new ArrayList<>(ranked.keySet());
        // List.sort is stable, so names with equal rank keep the catalogue order preserved by the
        // LinkedHashMap.
        found.sort(Comparator.comparingInt(ranked::get));
        return found;
    }

    /** Търсеното и всичко, което означава – за да става и срещу синоним. */
    private static List<String> needlesOf(String token) {
        List<String> needles = new ArrayList<>();
        // The typed token goes first so that a direct hit on the name scores lowest within its
        // word (0 to 2).
        needles.add(token);
        for (Map.Entry<String, List<String>> word : Holder.WORDS.entrySet()) {
            String key = word.getKey();
            // && binds tighter than ||. The first branch covers a key still being typed: "па"
            // brings in "пари", "паричен", "пазаруване", "пакет", "папка" and "паркинг", while a
            // single letter brings in nothing. The second covers a longer form of a key: "парите"
            // reaches "пари". Two-letter keys such as "ок" are left out of the second branch, so
            // they don't attach to every word beginning with them.
            if (key.startsWith(token) && token.length() >= 2
                    || token.startsWith(key) && key.length() >= 3) {
                // Synonyms are appended in SYNONYMS order and may repeat; "пари" matches both
                // "пари" and "паричен" and gets money, cash and payments twice. Repeats cost
                // nothing, because rank keeps the earliest position.
                needles.addAll(word.getValue());
            }
        }
        return needles;
    }

    /**
     * Насочва чрез точното, началото и подниза; рангът се определя от първата дума.
     *
     * <p>Ранг 0 е съвпадение с целия написан текст наведнъж.
     *
     * @return ранг или {@code -1}, ако иконата не отговаря на някоя от думите
     */
    private static int rank(String name, List<List<String>> needles, String whole) {
        // Rank 0 is reserved for a name equal to the whole text; every other match returns at
        // least 1.
        if (name.equals(whole)) {
            return 0;
        }
        // best stays 0 when needles is empty, which gives every name rank 1.
        int best = 0;
        for (int i = 0; i < needles.size(); i++) {
            int fit = Integer.MAX_VALUE;
            List<String> words = needles.get(i);
            for (int n = 0; n < words.size(); n++) {
                String needle = words.get(n);
                if (name.contains(needle)) {
                    // Score is 3 × needle position, plus 0 if the needle equals the name, 1 if it
                    // is a prefix, or 2 for any other substring. Because 3n+2 is below 3(n+1), an
                    // earlier needle always beats a later one. For "пари", the needles are [пари,
                    // money, cash, payments, attach_money, …]. "attach_money" contains "money" at
                    // position 1 for a score of 5, beating its exact match at position 4 (12).
                    // "payments" matches exactly at position 3 for 9. Final ranks are therefore 6
                    // and 10.
                    fit = Math.min(fit, n * 3 + (name.equals(needle) ? 0
                            : name.startsWith(needle) ? 1 : 2));
                }
            }
            // Every typed word must match, so a single word with no contained needle drops the
            // name.
            if (fit == Integer.MAX_VALUE) {
                return -1;
            }
            // Only the first word orders results and later words just filter, so "пари карта" is
            // sorted by how each name fits "пари".
            if (i == 0) {
                best = fit;
            }
        }
        // The +1 keeps every ordinary match above the whole-text rank of 0.
        return best + 1;
    }

    /**
     * Думи → имена. Първо е това, което човекът пише, след това синонимите.
     */
    private static final String[] SYNONYMS = {
        // пари и плащане
        "пари=money,cash,payments,attach_money,atm,euro,savings",
        "паричен=money,cash,payments",
        "банкнота=money,payments",
        "монета=savings,paid,toll,monetization",
        "евро=euro",
        "лев=attach_money,payments",
        "плащане=payment,payments,credit_card,point_of_sale",
        "карта=credit_card,payment,card,add_card",
        "кредит=credit",
        "кошница=shopping_basket,shopping_cart,basket",
        "количка=shopping_cart,cart",
        "пазаруване=shopping,store,cart,basket",
        "магазин=store,storefront,shop,local_mall,local_convenience",
        "търсене=search,find,zoom",
        "търси=search,find,zoom",
        "лупа=search,zoom",
        // документи
        "принтер=print",
        "печат=print",
        "касова=receipt,point_of_sale",
        "бележка=receipt,note,sticky_note",
        "фактура=receipt,description,request_quote",
        "документ=description,article,receipt,draft,feed",
        "каса=point_of_sale,payments,receipt",
        "отказ=cancel,close,block,undo",
        "анулиране=cancel,delete,block,undo",
        "затвори=close,cancel",
        "изход=logout,exit,close,power",
        "излез=logout,exit",
        // посоки и действия
        "стрелка=arrow",
        "назад=arrow_back,undo,keyboard_backspace",
        "напред=arrow_forward,redo",
        "нагоре=arrow_upward,arrow_up,expand_less",
        "надолу=arrow_downward,arrow_down,expand_more",
        "плюс=add,plus",
        "добави=add,playlist_add",
        "минус=remove,minimize",
        "махни=remove,delete,clear",
        "изтрий=delete,clear,backspace",
        "изтриване=delete,clear,backspace",
        "кошче=delete",
        "звънец=notifications,alarm,bell",
        "известие=notifications,notification",
        "съобщение=message,chat,mail,sms,notifications",
        "писмо=mail,email",
        // задачи, хора и роли
        "задача=assignment,task,checklist,fact_check",
        "задачи=assignment,task,checklist",
        "списък=list,checklist,format_list",
        "човек=person,face,account,people",
        "потребител=person,account,face,group",
        "клиент=person,account,face,group,badge",
        "касиер=person,badge,account",
        "служител=person,badge,groups",
        // храна и напитки
        "хляб=bakery_dining,breakfast,lunch",
        "пекарна=bakery_dining",
        "кифла=bakery_dining,breakfast",
        "мляко=local_drink,water_drop,coffee,egg",
        "кафе=coffee,local_cafe,free_breakfast",
        "чай=emoji_food_beverage,local_cafe,coffee",
        "плод=nutrition,apple,egg,eco,spa",
        "зеленчук=eco,spa,nutrition,grass",
        "месо=kebab_dining,set_meal,restaurant,lunch_dining,dinner_dining",
        "риба=set_meal,phishing",
        "яйце=egg",
        "сирене=egg_alt,lunch_dining",
        "бира=sports_bar,local_bar,liquor",
        "вино=wine_bar,liquor,local_bar",
        "алкохол=liquor,local_bar,wine_bar,sports_bar",
        "напитка=local_drink,local_bar,liquor,coffee,water_drop,sports_bar",
        "вода=water,water_drop,local_drink",
        "сок=local_drink,water_drop",
        "храна=restaurant,fastfood,lunch_dining,dinner_dining,set_meal,food",
        "ядене=restaurant,dining,fastfood",
        "сладолед=icecream",
        "торта=cake",
        "сладкиш=cake,cookie,icecream,bakery_dining",
        "пица=local_pizza",
        "цигари=smoking_rooms,smoke",
        "цигара=smoking_rooms,smoke",
        "тютюн=smoking_rooms,smoke",
        // касов апарат
        "баркод=barcode,qr_code,qr_code_scanner,view_week",
        "код=qr_code,barcode,code,pin",
        "скенер=qr_code_scanner,barcode,scanner",
        "кантар=scale,balance,monitor_weight",
        "тегло=scale,weight,monitor_weight,fitness",
        "отстъпка=discount,percent,sell,local_offer,price_change",
        "намаление=discount,percent,sell,local_offer,price_change",
        "процент=percent,discount",
        "цена=price,sell,local_offer,attach_money,request_quote",
        "етикет=sell,label,local_offer,style",
        "подарък=card_giftcard,redeem,celebration",
        "ваучер=card_giftcard,redeem,confirmation_number,local_activity,loyalty",
        "бонус=loyalty,stars,redeem,card_membership",
        "камион=local_shipping,fire_truck,airport_shuttle",
        "доставка=local_shipping,delivery_dining,fire_truck",
        "склад=warehouse,inventory,store",
        "наличност=inventory",
        "стока=inventory,category,package",
        "кутия=inventory,package,archive,box",
        "пакет=inventory,package,archive",
        "заявка=request,shopping_cart,add_shopping_cart,playlist_add,assignment",
        "поръчка=shopping_cart,add_shopping_cart,playlist_add,assignment,receipt",
        // настройки
        "настройки=settings,tune",
        "настройка=settings,tune",
        "ключ=key,vpn_key,lock",
        "заключи=lock",
        "катинар=lock",
        "отключи=lock_open",
        "къща=home",
        "начало=home",
        "помощ=help,support",
        "информация=info",
        "внимание=warning,error,priority_high",
        "грешка=error,warning,report",
        "въпрос=help,quiz,question",
        "звезда=star,stars",
        "сърце=favorite",
        "любим=favorite,star,bookmark",
        "отметка=check,done,bookmark,flag,task_alt",
        "готово=check,done,task_alt",
        "потвърди=check,done,task_alt",
        "ок=check,done",
        "грешно=close,clear,cancel",
        // време и данни
        "часовник=schedule,access_time,alarm,watch",
        "време=schedule,access_time,timer,hourglass",
        "календар=calendar,event,date_range",
        "дата=calendar,event,date_range",
        "смяна=swap,sync,change_circle,autorenew,compare_arrows",
        "размяна=swap,compare_arrows,sync",
        "обнови=refresh,sync,autorenew",
        "повтори=repeat,redo,refresh",
        "върни=undo,keyboard_return,replay,history",
        "връщане=undo,keyboard_return,replay,assignment_return",
        "история=history,receipt_long,list",
        "отчет=assessment,summarize,assignment,bar_chart,receipt_long",
        "справка=assessment,summarize,assignment,bar_chart,query_stats",
        "графика=bar_chart,show_chart,insights,pie_chart,analytics",
        "статистика=bar_chart,insights,analytics,query_stats",
        "калкулатор=calculate",
        "числа=numbers,pin,tag",
        "цифри=numbers,pin,dialpad",
        "клавиатура=keyboard,dialpad",
        "цифрова=dialpad,pin,numbers",
        // комуникация и устройства
        "телефон=phone,call,smartphone",
        "обаждане=call,phone",
        "интернет=wifi,language,public,cloud",
        "облак=cloud",
        "мрежа=wifi,lan,hub,network",
        "връзка=link,wifi,network",
        "батерия=battery",
        "звук=volume,music,speaker",
        "камера=camera,videocam,photo_camera",
        "снимка=image,photo,camera",
        "картинка=image,photo,palette",
        "цвят=palette,color_lens,format_color,colorize,brush",
        "бои=palette,color_lens,brush,format_paint",
        "четка=brush,format_paint",
        "молив=edit,create,mode_edit",
        "редакция=edit,create,mode_edit",
        "редактирай=edit,create,mode_edit",
        "запис=save,edit,mic",
        "запази=save,bookmark,download",
        "диск=save,album,storage",
        "файл=description,draft,folder,insert_drive",
        "папка=folder",
        "меню=menu,more_vert,more_horiz,apps,restaurant_menu",
        "още=more_horiz,more_vert,more",
        "квадрати=apps,grid_view,dashboard,widgets",
        "плочки=apps,grid_view,dashboard,widgets,view_module",
        "екран=screen,tv,desktop,tablet,fullscreen",
        "цял=fullscreen",
        "компютър=computer,desktop,laptop",
        "лаптоп=laptop",
        "таблет=tablet",
        "мишка=mouse",
        "пръст=fingerprint,touch_app",
        "докосване=touch_app",
        "щит=shield,security,verified",
        "сигурност=security,shield,lock,verified",
        "администратор=admin_panel_settings,manage_accounts,supervisor_account",
        "група=group,groups,category",
        "категория=category,label,folder",
        "раздел=tab,category,folder",
        "хора=group,people,groups",
        "лице=face,person",
        "усмивка=mood,sentiment,tag_faces",
        // природа и други
        "огън=local_fire_department",
        "мълния=bolt,flash",
        "ток=bolt,power,electric",
        "слънце=wb_sunny,light_mode",
        "луна=dark_mode,bedtime,nightlight",
        "дъжд=water_drop,umbrella,thunderstorm",
        "вятър=air,wind",
        "температура=thermostat",
        "студено=ac_unit,kitchen",
        "хладилник=kitchen,ac_unit",
        "дърво=park,forest,nature",
        "цвете=local_florist,yard",
        "куче=pets",
        "котка=pets",
        "домашен=pets,home",
        "дете=child_care,face",
        "бебе=child_care",
        "лекарство=medication,local_pharmacy,medical",
        "аптека=local_pharmacy,medication",
        "болница=local_hospital,medical",
        "почистване=cleaning_services,clean_hands",
        "миене=local_laundry_service,wash,clean",
        "дрехи=checkroom,dry_cleaning",
        "обувки=ice_skating,hiking",
        "играчка=toys,smart_toy",
        "книга=book,menu_book,auto_stories",
        "вестник=newspaper,article",
        "тетрадка=book,note,edit_note",
        "инструмент=build,construction,handyman,hardware",
        "ремонт=build,construction,handyman",
        "кола=directions_car,local_taxi,car",
        "бензин=local_gas_station",
        "паркинг=local_parking",
        "място=place,location,pin_drop",
        "адрес=place,location,home",
        "навън=exit_to_app,logout,open_in_new",
        "вътре=login,input",
        "вход=login,input,door",
        "отвори=open,lock_open,folder_open",
        "нов=new_releases,fiber_new,add,note_add",
        "нова=new_releases,fiber_new,add,note_add",
        "стар=history,restore",
        "сума=functions,summarize,calculate,sigma",
        "общо=functions,summarize,calculate",
        "междинна=functions,summarize,calculate",
        "брой=numbers,pin,tag,payments,attach_money",
        "размер=aspect_ratio,straighten,format_size,zoom",
        "увеличи=zoom_in,add,open_in_full",
        "намали=zoom_out,remove,close_fullscreen",
        "празно=check_box_outline_blank,crop_free,radio_button_unchecked",
        "кръг=circle,radio_button",
        "точка=circle,fiber_manual_record,radio_button",
        "квадрат=square,crop_square,stop",
        "триъгълник=change_history,warning,play_arrow",
        "стоп=stop,block,pan_tool",
        "пауза=pause",
        "старт=play_arrow,start",
        "играй=play_arrow,play_circle",
        "музика=music_note,library_music",
    };
}
