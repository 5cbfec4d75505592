/*
 * Shows one dictionary article. newInstance stores the URL in the arguments, onCreate reads it
 * back, and onCreateView enqueues an ArticleLoader on DictionaryManager, which calls back with the
 * article or with a word that was not found. A loaded article fills the view and records its word
 * and URL, which the recent words and the star then use. Links are resolved against the fragment's
 * own URL and are either played or handed to the activity to open. The loader is dequeued in
 * onDestroyView, the counterpart of the enqueue in onCreateView.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.msdict.SpeexUtils;
import com.fenlerel.msdict.engine.data.TreeNode;
import com.fenlerel.msdict.engine.model.url.ArticleId;
import com.fenlerel.msdict.engine.model.url.PathResolver;
import com.fenlerel.msdict.viewer.dictionary.ArticleCallback;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.text.HtmlNode;

import java.io.InputStream;

/**
 * The article screen: loads the article of a URL, "dictionaryKey?request", and shows it; a tap on
 * a link opens the article it leads to. Its star adds the article to the favourites, or edits (and
 * removes) the favourite it already is.
 */
public class ArticleFragment extends BaseFragment implements ArticleView.LinkListener, BookmarkDialogFragment.BookmarkListener {
    /**
     * Argument key under which newInstance stores the URL and onCreate reads it back.
     */
    private static final String KEY_URL = "url";

    private String url;
    private ArticleView articleView;
    private TextView messageView;
    private ImageView starView;
    /**
     * Word and URL of the loaded article; both stay null until onArticleLoaded runs.
     */
    private String word;
    /**
     * Can differ from url when the loader reports its own URL for the article. The favourites and
     * the recent words use this one.
     */
    private String articleUrl;
    private ArticleLoader loader;

    public static ArticleFragment newInstance(String url) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString(KEY_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.article_fragment, container, false);
        articleView = (ArticleView) view.findViewById(R.id.article);
        messageView = (TextView) view.findViewById(R.id.article_message);
        articleView.setOnLinkListener(this);
        starView = (ImageView) view.findViewById(R.id.star);
        starView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStarClicked();
            }
        });
        // A new loader is made for each view, since the previous one was dequeued along with the
        // previous view.
        loader = new ArticleLoader(url);
        DictionaryManager.getInstance(getActivity()).enqueue(loader);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Uses the same loader object that onCreateView enqueued.
        DictionaryManager.getInstance(getActivity()).dequeue(loader);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
    }

    /**
     * Beside a list the article leaves the toolbar to the list.
     */
    @Override
    protected void setupToolbar() {
        if (isMultiPane()) {
            return;
        }
        // This cast needs the host to be MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        // On a single-pane screen the article uses a reset toolbar in non-home mode with the
        // bottom bar shown.
        activity.resetToolbar();
        activity.setHomeMode(false);
        activity.getBottomView().setVisibility(View.VISIBLE);
    }

    /**
     * A link to a sound plays it; any other link opens its article.
     */
    @Override
    public void onLinkClicked(String href) {
        // The href may be relative, so it is resolved against this article's URL before its query
        // is read as a request.
        ArticleId target = ArticleId.resolve(ArticleId.parse(url), href);
        PathResolver request = PathResolver.parse(target.getQuery());
        // Mode 3 is "data" in CacheRequest.MODE_NAMES, and such a link is played here instead of
        // being opened. A query that is not a request gives null and so is opened as an article.
        if (request != null && request.getMode() == 3) {
            // The sound arrives through onAudioLoaded and goes straight to SpeexUtils for
            // playback.
            DictionaryManager.getInstance(getActivity()).enqueue(new ArticleCallback(target.toString()) {
                @Override
                public void onAudioLoaded(String name, int format, InputStream sound) {
                    SpeexUtils.createAudioTrack(sound);
                }

                @Override
                protected Context getContext() {
                    return getActivity();
                }
            });
        } else {
            ((MSDictApp.ArticleOpener) getActivity()).openArticle(this, target.toString());
        }
    }

    /**
     * The favourite of the shown article, anywhere in the favourites.
     */
    private TreeNode findBookmark(TreeNode folder) {
        // Searches depth first in child order: each child is compared, then searched as a folder,
        // and the first match wins. With duplicates, the earliest one is returned.
        for (int i = 0; i < folder.getChildCount(); i++) {
            TreeNode node = folder.getChild(i);
            TreeNode found = articleUrl.equals(node.getUrl()) ? node : findBookmark(node);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A new favourite is named "word (dictionary)", which lets it be re-linked by its word.
     */
    private void onStarClicked() {
        TreeNode bookmark = findBookmark(BookmarkStore.getBookmarks(getActivity()));
        if (bookmark != null) {
            // An article that is already a favourite opens the edit dialog for that entry instead
            // of adding a second one.
            BookmarkDialogFragment dialog = FavoritesFragment.editDialog(bookmark);
            dialog.setListener(this);
            dialog.show(getFragmentManager(), "bookmark");
            return;
        }
        BookmarkDialogFragment dialog = BookmarkDialogFragment.newInstance(BookmarkStore.getBookmarks(getActivity()), articleUrl);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "bookmark");
        // Runs the show transaction now so that the dialog's views, including nameField, exist
        // before it is filled.
        getFragmentManager().executePendingTransactions();
        // Example: the word "house" in a dictionary named "English" gives "house (English)".
        dialog.nameField.setText(word + " (" + DictionaryManager.getInstance(getActivity()).getDictionaryName() + ")");
    }

    /**
     * The star shows whether the article is a favourite.
     */
    @Override
    public void onChanged() {
        // Also serves as the BookmarkListener callback of the dialogs opened here, so the star
        // follows adds, edits and removals.
        starView.setImageDrawable(findBookmark(BookmarkStore.getBookmarks(getActivity())) != null
                ? ThemeDrawables.starActiveDrawable(getActivity()) : ThemeDrawables.starInactiveDrawable(getActivity()));
        // The star is made visible only once its state has been worked out.
        starView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLinkAction(String href, String action) {
        // The action is ignored, and the link is handled like a plain tap.
        onLinkClicked(href);
    }

    class ArticleLoader extends ArticleCallback {
        ArticleLoader(String url) {
            super(url);
        }

        @Override
        public void onArticleLoaded(String word, HtmlNode article, String articleUrl) {
            // Results can arrive after the fragment has left its activity, when getActivity()
            // would return null, so nothing is touched then.
            if (isAdded()) {
                messageView.setVisibility(View.GONE);
                articleView.setDocument(article);
                getActivity().setTitle(word);
                ArticleFragment.this.word = word;
                // When the loader gives no URL, the requested url stands for the article.
                ArticleFragment.this.articleUrl = articleUrl != null ? articleUrl : url;
                // Recorded under the same URL that the star looks up.
                RecentWords.getInstance(getActivity()).add(word, ArticleFragment.this.articleUrl);
                onChanged();
                ((MainActivity) getActivity()).onArticleShown();
            }
        }

        @Override
        public void onNotFound(String word) {
            if (isAdded()) {
                // The word is wrapped in quotes inside the not-found message, e.g. "abc".
                messageView.setText(getString(R.string.word_not_found, "\"" + word + "\""));
                messageView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }
    }
}
