package unnamed;

/**
 * Stand-in for the premium-SMS billing service that the shop buys through. No message is sent:
 * every purchase answers unpaid (onSelect(-1)) at once, so the shop gives no reward.
 */
final class SmsSender {
	private final SelectListener listener;

	SmsSender(SelectListener listener) {
		this.listener = listener;
	}

	/** Answers unpaid for any item and price. */
	void startSend(int item, int price) {
		listener.onSelect(-1);
	}
}
