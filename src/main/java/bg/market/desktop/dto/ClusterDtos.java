package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Cluster and replication transport DTOs. */
public final class ClusterDtos {

    /**
     * Holder of nested records only; never instantiated.
     */
    private ClusterDtos() {
    }

    /**
     * Epoch is an int counter. waiting lists names still pending. notChanged is passed as
     * received.
     */
    public record SecretStatus(int epoch, List<String> waiting, String notChanged) {
    }

    /**
     * The shift fields only make sense when shiftOpen is true. cashAtLastZ is nullable, since it
     * is a BigDecimal and not a primitive.
     */
    public record LoginInfo(String nodeId, boolean joined, UUID registerId,
                            String registerName, boolean shiftOpen, UUID shiftId,
                            String shiftOpenedBy, Instant shiftOpenedAt,
                            BigDecimal startingCash, BigDecimal expectedCash,
                            List<RegisterChoice> unboundRegisters,
                            UUID locationId,
                            /** Cash counted at this device's last Z report. */
                            BigDecimal cashAtLastZ) {
    }

    /**
     * A register offered for binding to this device.
     */
    public record RegisterChoice(UUID id, String name) {
        /**
         * Combo boxes and lists render the name only, so two registers with the same name look
         * identical.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Binds this device to an existing register by id, or names it.
     */
    public record BindRequest(UUID registerId, String name) {
    }

    /**
     * passwordLength is a boxed Integer so that it can be absent.
     */
    public record LoginUser(String username, String fullName, String role,
                            Integer passwordLength) {
        /**
         * Leaves passwordLength null, not zero.
         */
        public LoginUser(String username, String fullName, String role) {
            this(username, fullName, role, null);
        }
    }

    /**
     * The force flag is sent as given with the join attempt.
     */
    public record JoinRequest(String address, String code, String registerName,
                              boolean force) {
    }

    /**
     * @param dataReset true when the local database was reset during the join.
     * @param waiting   true when the join is not complete yet.
     */
    public record JoinResult(String clusterId, String registerName, int peerCount,
                             boolean dataReset, boolean waiting, String message) {
    }

    /**
     * One peer address to add or change.
     */
    public record PeerAddressRequest(String address) {
    }

    /** A notice that a computer was removed, with who removed it and when. */
    public record RemovedNotice(String notice, String removedBy, Instant removedAt) {
    }

    /**
     * relay may be null when no relay data is attached. discovered and peers come from separate
     * sources and can overlap by nodeId.
     */
    public record ClusterInfo(String nodeId, String clusterId, String role,
                              String registerName, List<PeerInfo> peers,
                              List<DiscoveredTill> discovered,
                              boolean discoveryListening,
                              RelayInfo relay) {
    }

    /** State of the relay transport connection. */
    public record RelayInfo(boolean configured, boolean connected, String server,
                            String publicAddress, Instant connectedSince,
                            String lastError) {
    }

    /**
     * Known member of the cluster and how it is addressed.
     */
    public record PeerInfo(String nodeId, String address, String registerName) {
    }

    /**
     * A computer discovered on the local network. {@code sameCluster} means it
     * belongs to this node's cluster.
     */
    public record DiscoveredTill(String nodeId, String name, String address,
                                 boolean sameCluster, Instant lastSeen) {
    }

    /**
     * authoredRowsTotal is carried separately from the authoredRows map, so the two may be read
     * independently. The counts are point-in-time snapshots of one cycle.
     */
    public record ReplicationStatus(String service, String nodeId, String clusterId,
                                    String clusterRole, String logId, long changeCount,
                                    Map<String, Long> authoredRows, long authoredRowsTotal,
                                    int waiting, int conflicts,
                                    int pendingBinaries, Instant lastCycleAt,
                                    String lastCycleError,
                                    List<PeerStatus> peers, List<Problem> problems) {
    }

    /**
     * Replication state towards one peer.
     *
     * @param lastSuccessAt last successful exchange with this peer
     * @param lastAttemptAt last attempt with this peer, successful or not
     * @param lastError     last failure message
     * @param transport     how this peer is reached
     */
    public record PeerStatus(String nodeId, String url,
                             Instant lastSuccessAt, Instant lastAttemptAt,
                             String lastError, int consecutiveFailures,
                             Long clockSkewMillis, long receivedChanges,
                             String transport) {
    }

    /**
     * One change that could not be applied; {@code conflict} marks conflicting updates.
     */
    public record Problem(UUID changeId, String entityType, UUID entityId,
                          String sourceNodeId, String reason,
                          boolean conflict, int attempts, Instant lastFailedAt) {
    }
}
