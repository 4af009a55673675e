/*
 * Runs the same sequence of calls against the ehcache and then the OSCache context and prints how
 * often each body really ran. Each context is opened, used through its sample service and closed
 * in a finally block before the next one opens. The asynchronous orders are polled until ready.
 * Clearing all users and the session basket run only on the ehcache context; on OSCache the
 * statistics listener's details are printed instead.
 */
package com.selneren.cache.example;

import com.selneren.cache.aspect.AsyncUtil;
import com.selneren.cache.oscache.monitoring.SelnerenOsCacheStatisticListener;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * What a caller does: opens a context per back end and calls its annotated service.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Each back end gets its own context and its own service, so run counts start at zero for
        // each.
        for (String backEnd : new String[] {"ehcache", "oscache"}) {
            System.out.println("== " + backEnd);
            ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
                    "example/" + backEnd + "-context.xml");
            try {
                SampleService service = context.getBean(SampleService.class);

                service.getCountries();
                // The second call is served from the cache, so one load is printed.
                System.out.println("countries: " + service.getCountries() + ", loaded "
                        + service.runs("getCountries") + " time(s)");
                // the CACHE table stamps a flush to the millisecond
                Thread.sleep(5);
                service.saveCountries();
                // The save flushed the countries, so this call reloads with the raised version.
                System.out.println("after a save: " + service.getCountries() + ", loaded "
                        + service.runs("getCountries") + " time(s)");

                service.getUser("42");
                System.out.println("user: " + service.getUser("42") + ", loaded "
                        + service.runs("getUser") + " time(s)");
                // The flush drops user 42, so the next get loads it again.
                service.updateUser("42");
                service.getUser("42");
                System.out.println("after an update: loaded " + service.runs("getUser") + " time(s)");

                List<String> orders = service.getOrders("42");
                // The load sleeps 300 ms, so this prints false.
                System.out.println("orders ready at once: " + AsyncUtil.isReady(orders));
                // Polls every 50 ms.
                while (!AsyncUtil.isReady(orders)) {
                    Thread.sleep(50);
                }
                System.out.println("orders ready: " + orders + ", loaded "
                        + service.runs("getOrders") + " time(s)");

                if ("ehcache".equals(backEnd)) {
                    // Flushes the whole user cache, so user 42 loads once more.
                    service.clearUsers();
                    service.getUser("42");
                    System.out.println("after a clear: user loaded " + service.runs("getUser")
                            + " time(s)");
                    service.getBasket("ann");
                    System.out.println("session: " + service.getBasket("ann") + ", loaded "
                            + service.runs("getBasket") + " time(s)");
                    service.clearBasket("ann");
                    service.getBasket("ann");
                    System.out.println("after a clear: basket loaded " + service.runs("getBasket")
                            + " time(s)");
                } else {
                    GeneralCacheAdministrator cache = context.getBean(GeneralCacheAdministrator.class);
                    // Takes the first registered statistics listener; with none the array access
                    // throws.
                    SelnerenOsCacheStatisticListener statistics = cache.getCache().getCacheEventListenerList()
                            .getListeners(SelnerenOsCacheStatisticListener.class)[0];
                    System.out.print("statistics:\n" + statistics.getCacheDetails());
                }
            } finally {
                // Closing here frees the back end before the next context opens.
                context.close();
            }
        }
    }
}
