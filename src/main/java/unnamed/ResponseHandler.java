package unnamed;

/** What {@link FeedbackClient} reports of a request, on the main thread. */
public class ResponseHandler {
  public void onStart() {
  }

  public void onSuccess(String body) {
  }

  public void onFailure(Throwable error, String body) {
  }
}
