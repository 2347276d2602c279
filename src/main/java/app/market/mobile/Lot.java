/*
 * Holds one lot's fields: id, volume and date are final, while name, emoji ids, cost and status
 * have setters so a listed lot can be updated in place. The emoji array is stored and returned as
 * given, not copied.
 */
package app.market.mobile;

/**
 * A lot on the market: status 0 active, 1 bought, 2 revoked, 3 expired; emojis hold drawable ids,
 * 0 for an empty slot
 */
public class Lot {

    private final String id;
    private String name;
    private int[] emojis;
    private final String volume;
    private int cost;
    private int status;
    /**
     * Timestamp in milliseconds, which LotAdapter formats and sortLots orders by, larger meaning
     * newer.
     */
    private final long date;

    public Lot(String id, String name, int[] emojis, String volume, int cost, int status, long date) {
        this.id = id;
        this.name = name;
        this.emojis = emojis;
        this.volume = volume;
        this.cost = cost;
        this.status = status;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int[] getEmojis() {
        return emojis;
    }

    public void setEmojis(int[] emojis) {
        this.emojis = emojis;
    }

    public String getVolume() {
        return volume;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getDate() {
        return date;
    }
}
