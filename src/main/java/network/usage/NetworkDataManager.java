package network.usage;

public class NetworkDataManager {
}
