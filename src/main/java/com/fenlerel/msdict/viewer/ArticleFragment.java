package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerel.msdict.SpeexUtils;
import com.fenlerel.msdict.engine.model.url.ArticleId;
import com.fenlerel.msdict.engine.model.url.PathResolver;
import com.fenlerel.msdict.viewer.dictionary.ArticleCallback;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.text.HtmlNode;

import java.io.InputStream;

/**
 * The article screen: loads the article of a URL, "dictionaryKey?request", and shows it; a tap on
 * a link opens the article it leads to.
 */
public class ArticleFragment extends BaseFragment implements ArticleView.LinkListener {
    private static final String KEY_URL = "url";

    private String url;
    private ArticleView articleView;
    private TextView messageView;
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
        loader = new ArticleLoader(url);
        DictionaryManager.getInstance(getActivity()).enqueue(loader);
        return view;
    }

    @Override
    public void onDestroyView() {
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
        MainActivity activity = (MainActivity) getActivity();
        activity.resetToolbar();
        activity.setHomeMode(false);
        activity.getBottomView().setVisibility(View.VISIBLE);
    }

    /**
     * A link to a sound plays it; any other link opens its article.
     */
    @Override
    public void onLinkClicked(String href) {
        ArticleId target = ArticleId.resolve(ArticleId.parse(url), href);
        PathResolver request = PathResolver.parse(target.getQuery());
        if (request != null && request.getMode() == 3) {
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

    @Override
    public void onLinkAction(String href, String action) {
        onLinkClicked(href);
    }

    class ArticleLoader extends ArticleCallback {
        ArticleLoader(String url) {
            super(url);
        }

        @Override
        public void onArticleLoaded(String word, HtmlNode article, String articleUrl) {
            if (isAdded()) {
                messageView.setVisibility(View.GONE);
                articleView.setDocument(article);
                getActivity().setTitle(word);
                RecentWords.getInstance(getActivity()).add(word, articleUrl != null ? articleUrl : url);
            }
        }

        @Override
        public void onNotFound(String word) {
            if (isAdded()) {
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
