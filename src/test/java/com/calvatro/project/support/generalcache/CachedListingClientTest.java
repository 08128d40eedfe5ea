/*
 * Drives CachedListingClient with a Guava cache and a fake client that records each batch of ids
 * it is sent and answers only ids below 1000. The builder tells the client how to read and write
 * ids in a request and items in a response, and how to key both. calls starts empty in each test
 * because JUnit makes a new instance per test method.
 */
package com.calvatro.project.support.generalcache;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

class CachedListingClientTest {

    public static class Req {
        public List<Long> ids;
    }

    public static class Item {
        public Long id;
    }

    public static class Resp {
        public List<Item> items;
    }

    final List<List<Long>> calls = new ArrayList<>();

    CachedListingClient.CachedListingClientBuilder<Req, Long, Resp, Item> builder(int batchLimit) {
        return new CachedListingClient.CachedListingClientBuilder<Req, Long, Resp, Item>()
                .cache(CacheBuilder.newBuilder())
                .request(r -> r.ids, (r, ids) -> r.ids = ids)
                .response(r -> r.items, (r, items) -> r.items = items)
                .identify(id -> id, item -> item.id)
                .client(batchLimit, req -> {
                    // Sorted so batches compare regardless of the order the client sends ids in.
                    calls.add(req.ids.stream().sorted().collect(Collectors.toList()));
                    Resp resp = new Resp();
                    // ids above 1000 are unknown to the client
                    resp.items = req.ids.stream().filter(id -> id < 1000).map(id -> {
                        Item item = new Item();
                        item.id = id;
                        return item;
                    }).collect(Collectors.toList());
                    return resp;
                });
    }

    List<Long> call(CachedListingClient<Req, Long, Resp, Item> client, LongStream ids) {
        Req req = new Req();
        req.ids = ids.boxed().collect(Collectors.toList());
        return client.call(req).items.stream().map(item -> item.id).sorted().collect(Collectors.toList());
    }

    @Test
    void missesAreAskedInBatchesAndHitsAnsweredFromMemory() {
        CachedListingClient<Req, Long, Resp, Item> client = builder(100).build();
        assertThat(call(client, LongStream.range(0, 250))).hasSize(250);
        // 250 misses with a limit of 100 go out as batches of 100, 100 and 50.
        assertThat(calls).extracting(List::size).containsExactly(100, 100, 50);

        calls.clear();
        assertThat(call(client, LongStream.range(0, 250))).hasSize(250);
        assertThat(calls).isEmpty();

        // Only 300, 301 and 1001 are new; 1001 gets no item, so four ids come back.
        assertThat(call(client, LongStream.of(1, 2, 300, 301, 1001))).containsExactly(1L, 2L, 300L, 301L);
        assertThat(call(client, LongStream.of(300, 1001))).containsExactly(300L);
        // The one batch is from the call before; the next call, asking for 300 and 1001 again,
        // sends nothing, so an id the client did not answer is also remembered.
        assertThat(calls).containsExactly(List.of(300L, 301L, 1001L));
    }

    @Test
    void batchLimitBelowOneIsRefused() {
        assertThatThrownBy(() -> builder(0).build()).isInstanceOf(IllegalArgumentException.class);
    }
}
