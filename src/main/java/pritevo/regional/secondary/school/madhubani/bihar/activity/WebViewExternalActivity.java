package pritevo.regional.secondary.school.madhubani.bihar.activity;

/**
 * Shows a page outside the parents' portal (the request-access form) the same way.
 */
public class WebViewExternalActivity extends WebViewActivity
{
}
