/*
 * Refreshes a Layout through the base refresh flow and, before the layout is updated, saves every
 * card template listed in the response. Templates that are still shells are refreshed in parallel
 * on the injected executor. processDependencies blocks on a latch until every one of them has
 * finished, then rethrows any recorded failure, which makes the whole layout refresh fail.
 */
package com.adobe.dps.viewer.operation.refresh;

import com.adobe.dps.viewer.model.CardTemplate;
import com.adobe.dps.viewer.model.Layout;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.vo.CardTemplateDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.model.vo.LayoutDescriptor;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.exceptions.OperationException;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * This class defines an {@link EntityRefreshOperation} for a {@link Layout}.
 * <p>
 * For a layout, the job will try to update card templates.
 * 
 */
public class LayoutRefreshOperation extends EntityRefreshOperation
{
    private final Layout _layout;

    @Inject
    EntityFactory _entityFactory;
    
    @Inject
    BackgroundExecutor _executor;

    /**
     * Written by the template runnables when a refresh fails, is interrupted or does not start,
     * and read only after the latch opens. If several fail, only the last write remains.
     */
    private Exception _exception;
    
    /**
     * Refresh operation for layout
     * 
     * @param layout
     */
    public LayoutRefreshOperation(Layout layout)
    {
        super(layout);
        _layout = layout;
    }

    /**
     * Performs the refresh on card templates
     * 
     * @param entityDescriptor
     * @throws Throwable
     */
    @Override
    protected void processDependencies(EntityDescriptor entityDescriptor) throws Throwable
    {
        // Persist card templates if available.
        LayoutDescriptor layoutDescriptor = (LayoutDescriptor)entityDescriptor;
        // A layout descriptor without a cardTemplates link skips all template work, and the base
        // refresh continues unchanged.
        LinkDescriptor links = layoutDescriptor.links.get("cardTemplates");
        if (links != null)
        {
            @SuppressWarnings("unchecked")
            List<CardTemplateDescriptor> cardTemplates = (List<CardTemplateDescriptor>)links.otherData.get("cardTemplates");
            // The latch holds one count per template, and each count is released whether or not a
            // refresh is needed. For example, with 3 templates of which 1 is a shell, 2 counts
            // drop inside the loop and the last drops when that refresh ends. An empty list gives
            // a count of 0, so await returns at once.
            CountDownLatch latch = new CountDownLatch(cardTemplates.size());
            
            for (CardTemplateDescriptor cardTemplateDescriptor : cardTemplates)
            {
                CardTemplate cardTemplate = _entityFactory.getOrCreateCardTemplate(cardTemplateDescriptor);
                // Every template is persisted with the descriptor's data before any shell refresh
                // is started.
                cardTemplate.persist();
                
                // Check if a content refresh is needed
                if (cardTemplate.isShell())
                {
                    _executor.execute(refreshCardTemplate(cardTemplate, latch));
                }
                else
                {
                    latch.countDown();
                }
            }
            
            // Wait for all jobs to complete.
            latch.await();
            // Rethrowing here aborts doWork before the layout is updated with the descriptor.
            if (_exception != null)
                throw _exception;
        }
    }

    /**
     * Updates the card template
     * @param template 
     * @param latch
     */
    private Runnable refreshCardTemplate(final CardTemplate template, final CountDownLatch latch)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Only InterruptedException and OperationException are caught. The finally block
                // still counts down on any other exception, so the waiting thread is released.
                try
                {
                    // Refresh the model object
                    Operation job = template.refresh();
                    
                    // Wait until the refresh finishes
                    job.waitForCompletion();
                    
                    // Verify job completed
                    if (!job.getState().equals(OperationState.COMPLETED))
                    {
                        // A refresh that ends in any state other than COMPLETED is recorded as a
                        // failure.
                        _exception = new Exception("Failed to refresh CardTemplate");
                    }
                }
                catch (InterruptedException e)
                {
                    _exception = new Exception("CardTemplate update was interrupted", e);
                }
                catch (OperationException e)
                {
                    _exception = new Exception("CardTemplate update didn't start correctly", e);
                }
                finally
                {
                    latch.countDown();
                }
            }
        };
    }

    @Override
    public String getThreadDescription()
    {
        return _layout.toString();
    }
}
