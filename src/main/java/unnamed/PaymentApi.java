package unnamed;

/** Marker for the SDK's payment classes. */
public interface PaymentApi {
}
