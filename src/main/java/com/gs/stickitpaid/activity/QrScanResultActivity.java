/*
 * Shows one decoded scan result passed in the "result" intent extra and offers actions on it. init
 * wires the views and buttons, then Datashow classifies the text by prefix or pattern (phone,
 * MATMSG mail, mailto, SMS, web link, digits-only product code, vCard or plain text). It sets the
 * type label and icon, reveals the matching action rows and may replace the displayed text with a
 * readable summary. That summary is kept in mTextToShare, which the share, copy and new-note
 * actions use. The open actions instead get the raw text and route it through openAction's own
 * prefix checks to a dialer, mail, SMS, browser or contact-insert intent, and a note saved from
 * here is handed back to the caller.
 */
package com.gs.stickitpaid.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.EmailDoCoMoResultParser;
import com.gs.stickitpaid.NoteItActivity;
import com.gs.stickitpaid.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Organization;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class QrScanResultActivity extends BaseActivity {

    /**
     * Action rows; Datashow sets to visible the rows that fit the detected type and never hides
     * any.
     */
    LinearLayout amazon_layout, Product_search_layout, open_layout, share_layout;
    TextView mOpenButton, result_type_text, result_date, result_txt;
    ImageView result_type_icon;
    SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, which looks up every view by id.
        setContentView(R.layout.activity_scan_result);
        init();
    }

    /**
     * Text used by share, copy and new note. init starts it as the raw result, and Datashow
     * replaces it with the stripped number or the mail, SMS or contact summary; for web links,
     * product codes and plain text it stays the raw result.
     */
    String mTextToShare = "";

    /**
     * The request code matches the one used in openNewSticky. A saved note is
     * passed on to this screen's caller with the same data, and this screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // a note was created from this result; pass it back and close
        if (requestCode == NoteItActivity.ACTIVITY_NEW_STICKY && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    void init() {
        Toolbar globaltoolbar = findViewById(R.id.toolbar);
        // The toolbar is installed first so that getSupportActionBar refers to it when the up
        // arrow is turned on.
        setSupportActionBar(globaltoolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mOpenButton = findViewById(R.id.openbutton);
        result_type_icon = findViewById(R.id.result_type_icon);
        result_type_text = findViewById(R.id.result_type_text);
        result_date = findViewById(R.id.result_date);
        result_txt = findViewById(R.id.result_txt);
        // Final so the click listeners below capture the raw scan text; openAction and the web
        // search always get this unmodified string, even after Datashow rewrites what is
        // displayed.
        final String result = getIntent().getStringExtra("result");
        mTextToShare = result;
        result_txt.setText(result);
        amazon_layout = findViewById(R.id.amazon_layout);
        Product_search_layout = findViewById(R.id.Product_search_layout);
        open_layout = findViewById(R.id.open_layout);
        share_layout = findViewById(R.id.share_layout);
        amazon_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same routing as the open row; Datashow makes this row visible only for
                // digits-only results, where openAction opens the store search link.
                openAction(result);
            }
        });
        Product_search_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uri.encode escapes the query, e.g. "blue pen" becomes "blue%20pen", so spaces
                // and symbols stay inside the q parameter.
                OpenLink("https://www.google.com/search?q=" + Uri.encode(result));
            }
        });

        open_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAction(result);
            }
        });

        share_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends mTextToShare rather than the raw result, so a vCard or mail is shared as
                // its readable summary.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, "Scan Result");
                share.putExtra(Intent.EXTRA_TEXT, mTextToShare);
                startActivity(Intent.createChooser(share, "choose one"));
            }
        });

        findViewById(R.id.create_sticky).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewSticky();
            }
        });

        findViewById(R.id.copy_clipboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyToClipboard();
            }
        });

        // Datashow runs after the listeners exist and may overwrite result_txt and mTextToShare
        // set just above.
        Datashow(result);

        // Must run after Datashow, because a later setText on result_txt would drop the link spans
        // added here.
        Linkify.addLinks(result_txt, Linkify.ALL);
    }

    /**
     * Checks the types in a fixed order, and only the first match is applied; every prefix check
     * ignores case. Example: "TEL:12345" takes the first branch and shows "12345". The result must
     * not be null, since it is lowercased first.
     */
    public void Datashow(String result) {
        if (result.toLowerCase().startsWith("tel:")) {

            open_layout.setVisibility(View.VISIBLE);

            result_type_text.setText("Phone number");
            result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.phone));

            // Drops the four characters of "tel:", so "tel:12345" shows and shares "12345".
            String res = result.substring(4, result.length());
            result_txt.setText(res);
            mTextToShare = res;
        } else {

            // MATMSG is checked before mailto; both branches end up labelled Mail with the mail
            // icon.
            if (result.toLowerCase().startsWith("matmsg:")) {
                // the MATMSG content is parsed from the raw scan held by the scanner screen
                EmailAddressParsedResult parsedResult = new EmailDoCoMoResultParser().parse(QrScannerActivity.mResult);
                String toMail = "";
                String ccMail = "";
                String mailbody = "";
                String subject = "";
                if (parsedResult != null) {
                    String[] tos = parsedResult.getTos();
                    String[] ccs = parsedResult.getCCs();
                    mailbody = parsedResult.getBody();
                    subject = parsedResult.getSubject();
                    if (tos != null && tos.length > 0) {
                        for (int i = 0; i < tos.length; i++) {
                            toMail += tos[i] + ", ";
                        }
                    }
                    if (ccs != null && ccs.length > 0) {
                        for (int i = 0; i < ccs.length; i++) {
                            ccMail += ccs[i] + ", ";
                        }
                    }
                }

                // A null parse leaves the raw MATMSG text as the whole summary; otherwise the
                // summary is built only from the parsed fields, each line added only when
                // non-empty.
                String mailExtra = parsedResult != null ? "" : result;
                if (!TextUtils.isEmpty(toMail)) {
                    mailExtra += getString(R.string.to) + toMail + "\n";
                }
                if (!TextUtils.isEmpty(ccMail)) {
                    mailExtra += getString(R.string.cc) + ccMail + "\n";
                }
                if (!TextUtils.isEmpty(mailbody)) {
                    mailExtra += getString(R.string.body) + mailbody + "\n";
                }
                if (!TextUtils.isEmpty(subject)) {
                    mailExtra += getString(R.string.subject) + subject + "\n";
                }
                result_txt.setText(mailExtra);
                mTextToShare = mailExtra;
                open_layout.setVisibility(View.VISIBLE);

                result_type_text.setText("Mail");
                result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.email));

            } else if (result.toLowerCase().startsWith("mailto:")) {
                MailTo mailTo = MailTo.parse(result);
                String mailExtra = getString(R.string.to) + mailTo.getTo() + "\n";
                String mailCC = mailTo.getCc();
                String mailBody = mailTo.getBody();
                String mailSubject = mailTo.getSubject();
                if (!TextUtils.isEmpty(mailCC)) {
                    mailExtra += getString(R.string.cc) + mailCC + "\n";
                }
                if (!TextUtils.isEmpty(mailBody)) {
                    mailExtra += getString(R.string.body) + mailBody + "\n";
                }
                if (!TextUtils.isEmpty(mailSubject)) {
                    mailExtra += getString(R.string.subject) + mailSubject + "\n";
                }

                result_txt.setText(mailExtra);
                mTextToShare = mailExtra;

                open_layout.setVisibility(View.VISIBLE);

                result_type_text.setText("Mail");
                result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.email));

            } else if (result.toLowerCase().startsWith("sms:") || result.toLowerCase().startsWith("smsto:")) {

                // getSmsDisplay strips the scheme and puts each colon-separated part on its own
                // line.
                String extra = getSmsDisplay(result);
                result_txt.setText(extra);
                mTextToShare = extra;
                open_layout.setVisibility(View.VISIBLE);

                result_type_text.setText("Sms");
                result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.message));
            } else if (result.toLowerCase().startsWith("http://")
                    || result.toLowerCase().startsWith("https://")) {
                // The raw URL stays as the displayed and shared text; result_txt is linkified at
                // the end of init.
                open_layout.setVisibility(View.VISIBLE);
                result_type_text.setText("Web link");
                Linkify.addLinks(result_type_text, Linkify.WEB_URLS);
                result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.url));
            } else if (result.toLowerCase().matches("[0-9]+")) {

                // Reached only for a non-empty run of ASCII digits, such as a barcode number; an
                // empty result falls through to the plain-text branch. This is the only branch
                // that shows the store row.
                amazon_layout.setVisibility(View.VISIBLE);
                Product_search_layout.setVisibility(View.VISIBLE);
                result_type_text.setText("Product");

                result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_barcode));

            } else if (result.toLowerCase().startsWith("begin:vcard")) {
                // The open row is relabelled for contacts; openAction sends vCard text to
                // createContactIntent.
                mOpenButton.setText(R.string.create_contact);
                open_layout.setVisibility(View.VISIBLE);
                result_type_text.setText(R.string.contact);
                String extra = getVcardInfo(result);
                result_txt.setText(extra);
                mTextToShare = extra;
                result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.phone));
            } else {
                // Anything unmatched is treated as text: only web search is offered, and the raw
                // text stays displayed and shared.
                Product_search_layout.setVisibility(View.VISIBLE);
                result_type_text.setText("Text");
                result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.text));
            }
        }
    }

    /**
     * Builds a multi-line summary of only the first vCard in the payload. The order is "Family
     * Given" (or the formatted name when the card has no structured name), the first value of
     * each organization, phones, emails, URLs, then each address as street, region, postcode and
     * country on separate lines. If nothing parses, it shows a toast and returns an empty string.
     */
    String getVcardInfo(String vcard) {
        // first() yields the first card in the payload or null when none parses, which leads to
        // the toast below.
        VCard vcardobj = Ezvcard.parse(vcard).first();
        String contactExtra = "";
        if (vcardobj != null) {
            // Without a structured name, the formatted name stands in for the family part and the
            // given part is empty, so the first line becomes e.g. "Jane Doe " followed by a
            // newline.
            String lastName = vcardobj.getStructuredName() != null ? vcardobj.getStructuredName().getFamily() : vcardobj.getFormattedName().getValue();
            final String firstName = vcardobj.getStructuredName() != null ? vcardobj.getStructuredName().getGiven() : "";
            Log.d("barcode", "names : " + vcardobj.getTelephoneNumbers().size());

            contactExtra = lastName + " " + firstName + "\n";

            List<Organization> listOrganization = vcardobj.getOrganizations();
            if (listOrganization.size() > 0) {
                for (int org = 0; org < listOrganization.size(); org++) {
                    Organization organization = listOrganization.get(org);
                    if (organization.getValues().size() > 0) {
                        // Only the first value of each organization is listed, one line per
                        // organization.
                        contactExtra += organization.getValues().get(0) + "\n";
                    }
                }
            }

            if (vcardobj.getTelephoneNumbers().size() > 0) {
                List<Telephone> listTel = vcardobj.getTelephoneNumbers();
                for (int i = 0; i < listTel.size(); i++) {
                    Telephone telephone = listTel.get(i);
                    // Phones are listed by their text value alone, one per line, without their
                    // type.
                    contactExtra += telephone.getText() + "\n";

                    Log.d("barcode", "phone : " + telephone.getText() + " types : " + telephone.getTypes().size());

                }
            }

            if (vcardobj.getEmails().size() > 0) {
                List<Email> emails = vcardobj.getEmails();
                for (int e = 0; e < emails.size(); e++) {
                    // Each email address and, below, each URL goes on its own line in card order.
                    contactExtra += vcardobj.getEmails().get(e).getValue() + "\n";
                }
            }

            List<Url> listUrl = vcardobj.getUrls();
            if (listUrl.size() > 0) {
                for (int u = 0; u < listUrl.size(); u++) {
                    Url url = listUrl.get(u);
                    contactExtra += url.getValue() + "\n";
                }
            }

            List<Address> addresses = vcardobj.getAddresses();
            if (addresses.size() > 0) {
                for (int a = 0; a < addresses.size(); a++) {
                    Address address = addresses.get(a);
                    // Street, region, postcode and country are joined in this order; the extended
                    // address and other parts are not shown.
                    String extra = address.getStreetAddress() + "\n"+address.getRegion
                            () + "\n"+address.getPostalCode()+"\n"+address.getCountry();

                    contactExtra+= extra+"\n";
                }


            }
        } else {
            Toast.makeText(this, "vcard is null", Toast.LENGTH_SHORT).show();
        }
        return contactExtra;
    }

    /**
     * Uri.parse does not validate the string; when no installed app can view the URI,
     * startActivity throws ActivityNotFoundException, which is caught here and reported by a
     * toast.
     */
    public void OpenLink(String URL) {
        try {
            Uri weburi = Uri.parse(URL);
            Intent webact = new Intent(Intent.ACTION_VIEW, weburi);
            startActivity(webact);

        } catch (ActivityNotFoundException excep) {
            Toast.makeText(this, "No application can handle this request."
                    + " Please install a web browser or check your URL.", Toast.LENGTH_LONG).show();
            excep.printStackTrace();
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call.
     * numberToNext must be a full tel: URI such as "tel:12345", which openAction passes unchanged.
     */
    private void phoneCall(String numberToNext) {

        final Intent callIntent = new Intent(
                Intent.ACTION_DIAL, Uri.parse(numberToNext));
        // Starts the dialer in its own task.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(callIntent);
    }


    /**
     * Re-derives the type from the raw text instead of reusing Datashow's choice, covering the
     * same types except plain text; text matching none of the prefixes or the digit pattern does
     * nothing.
     */
    public void openAction(String result) {

        if (result.toLowerCase().startsWith("tel:")) {
            phoneCall(result);
        } else if (result.toLowerCase().startsWith("mailto:")) {
            OpenmailIntent(result);
        } else if (result.toLowerCase().startsWith("matmsg:")) {
            // The MATMSG mail is built from the scanner's stored raw result, not from this
            // argument.
            openMatMail();
        } else if (result.toLowerCase().startsWith("sms:")) {
            OpenSmsIntent(result);
        } else if (result.toLowerCase().startsWith("smsto:")) {
            // Rewrites to the sms: form OpenSmsIntent splits on: "smsto:12345:hi" becomes
            // "sms:12345:hi".
            String smsLink = "sms:" + result.substring(6, result.length());
            OpenSmsIntent(smsLink);
        } else if (result.toLowerCase().startsWith("http://")
                || result.toLowerCase().startsWith("https://")) {
            OpenLink(result);
        } else if (result.toLowerCase().startsWith("begin:vcard")) {
            createContactIntent(result);
        } else if (result.toLowerCase().matches("[0-9]+")) {
            // The result is appended without encoding because this branch is reached only for
            // digits.
            String link = "https://www.amazon.com/gp/search?keywords=" + result + "+&tag=YOUR_ASSOCIATE_TAG";

            OpenLink(link);
        }

    }

    /**
     * Example: "SMSTO:12345:hello" loses its six-character scheme, splits into "12345" and
     * "hello", and returns "12345\nhello\n". Empty parts, such as the one between "::", are
     * skipped, and every kept part ends with a newline.
     */
    public String getSmsDisplay(String query) {
        if (query.toLowerCase().startsWith("sms:")) {
            query = query.substring(4);
        } else if (query.toLowerCase().startsWith("smsto:")) {
            query = query.substring(6);
        }
        String[] array = query.split(":");
        String mSms = "";
        for (int i = 0; i < array.length; i++) {
            if (!TextUtils.isEmpty(array[i])) {
                mSms += array[i] + "\n";
            }
        }

        return mSms;
    }

    public void OpenSmsIntent(String query) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);

        smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        smsIntent.setType("vnd.android-dir/mms-sms");

        // expected form: sms:<number>[:<body>]
        String[] array = query.split(":");
        if (array.length > 1) {
            // Example: "sms:12345:hello" splits into ["sms", "12345", "hello"], so the data
            // becomes sms:12345 and the prefilled text is "hello".
            smsIntent.setData(Uri.parse("sms:" + array[1]));
        }
        if (array.length > 2) {
            smsIntent.putExtra(Intent.EXTRA_TEXT, array[2]);
        }

        startActivity(smsIntent);
    }

    public void OpenmailIntent(String result) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The whole mailto URI is passed as data, so recipients, subject and body travel inside it
        // for the mail app to read.
        emailIntent.setData(Uri.parse(result));
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException excep) {
            Toast.makeText(this, "There was an issue performing this action!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nothing happens when the parser returns null, because the intent is started only inside that
     * branch.
     */
    void openMatMail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        EmailAddressParsedResult parsedResult = new EmailDoCoMoResultParser().parse(QrScannerActivity.mResult);
        String toMail = "";
        String ccMail = "";
        String mailbody = "";
        String subject = "";
        if (parsedResult != null) {
            String[] tos = parsedResult.getTos();
            String[] ccs = parsedResult.getCCs();
            mailbody = parsedResult.getBody();
            subject = parsedResult.getSubject();
            if (tos != null && tos.length > 0) {
                for (int i = 0; i < tos.length; i++) {
                    toMail += tos[i] + ", ";
                }
            }
            if (ccs != null && ccs.length > 0) {
                for (int i = 0; i < ccs.length; i++) {
                    ccMail += ccs[i] + ", ";
                }
            }

            // ACTION_SENDTO with a bare mailto: URI directs the request to mail apps, while the
            // actual fields go in as extras below.
            emailIntent.setData(Uri.parse("mailto:"));
            // The recipients go in as arrays of addresses, as the mail app reads them.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, tos);
            emailIntent.putExtra(Intent.EXTRA_CC, ccs);
            // Body and subject are added only when non-empty, so the mail app opens without blank
            // extras.
            if (!TextUtils.isEmpty(mailbody)) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, mailbody);
            }

            if (!TextUtils.isEmpty(subject)) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            try {
                startActivity(emailIntent);

            } catch (ActivityNotFoundException excep) {
                Toast.makeText(this, "There was an issue performing this action!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void copyToClipboard() {
        // Copies the possibly rewritten display text, not the raw result; a null value skips both
        // the toast and the copy.
        if (mTextToShare != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
            clipboard.setText(mTextToShare);
        }
    }

    public void openNewSticky() {
        // The note editor receives the same text that share and copy would use.
        Intent openNote = new Intent(this, NewNoteActivity.class);
        openNote.putExtra(Intent.EXTRA_TEXT, mTextToShare);
        // This is the request code that onActivityResult checks for to pass the saved note back.
        startActivityForResult(openNote, NoteItActivity.ACTIVITY_NEW_STICKY);
    }

    /**
     * Builds an insert-contact intent that opens the new-contact screen prefilled from the first
     * vCard; the name and fields follow the same order and rules as getVcardInfo. A card that
     * fails to parse shows a toast and starts nothing.
     */
    public void createContactIntent(String vcard) {
        VCard vcardobj = Ezvcard.parse(vcard).first();
        if (vcardobj != null) {
            String lastName = vcardobj.getStructuredName() != null ? vcardobj.getStructuredName().getFamily() : vcardobj.getFormattedName().getValue();
            final String firstName = vcardobj.getStructuredName() != null ? vcardobj.getStructuredName().getGiven() : "";
            Log.d("barcode", "names : " + vcardobj.getTelephoneNumbers().size());
            // Insert.ACTION with the contacts directory type asks the contacts app for its
            // new-contact editor.
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

            // The NAME extra gets the same "Family Given" string that getVcardInfo shows.
            intent.putExtra(ContactsContract.Intents.Insert.NAME, lastName + " " + firstName);
            String contactExtra = lastName + " " + firstName + "\n";

            ArrayList<ContentValues> contact_data = new ArrayList<>();

            // Each organization with at least one value becomes one DATA row holding a company
            // name.
            List<Organization> listOrganization = vcardobj.getOrganizations();
            if (listOrganization.size() > 0) {
                for (int org = 0; org < listOrganization.size(); org++) {
                    Organization organization = listOrganization.get(org);
                    if (organization.getValues().size() > 0) {
                        ContentValues row = new ContentValues();
                        row.put(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                        // Only the first value of each organization is used, and it is stored as
                        // the company name.
                        row.put(ContactsContract.CommonDataKinds.Organization.COMPANY, organization.getValues().get(0));
                        contactExtra += organization.getValues().get(0) + "\n";
                        contact_data.add(row);
                    }
                }
            }

            if (vcardobj.getTelephoneNumbers().size() > 0) {
                List<Telephone> listTel = vcardobj.getTelephoneNumbers();
                for (int i = 0; i < listTel.size(); i++) {
                    ContentValues row = new ContentValues();
                    Telephone telephone = listTel.get(i);
                    // Each pass overwrites the single PHONE extra, so it ends up holding the last
                    // number, while every number also gets its own DATA row.
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, telephone.getText());
                    row.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, telephone.getText());
                    // Only the first TYPE parameter is read: "fax" maps to work fax and "cell" to
                    // mobile, compared without case; any other type leaves TYPE unset in the row.
                    if (telephone.getTypes().size() > 0) {
                        Log.d("barcode", "type " + telephone.getTypes().get(0).getValue());

                        if ("fax".equalsIgnoreCase(telephone.getTypes().get(0).getValue())) {
                            row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
                        } else if ("cell".equalsIgnoreCase(telephone.getTypes().get(0).getValue())) {
                            row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                        }
                    }

                    contactExtra += telephone.getText() + "\n";
                    contact_data.add(row);
                    Log.d("barcode", "phone : " + telephone.getText() + " types : " + telephone.getTypes().size());
                }
            }
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contact_data);

            if (vcardobj.getEmails().size() > 0) {
                List<Email> emails = vcardobj.getEmails();
                for (int e = 0; e < emails.size(); e++) {
                    ContentValues row = new ContentValues();

                    row.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    row.put(ContactsContract.CommonDataKinds.Email.ADDRESS, vcardobj.getEmails().get(e).getValue());
                    // As with phones, the EMAIL extra keeps only the last address, while every
                    // address is also added as its own DATA row.
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, vcardobj.getEmails().get(e).getValue());
                    contactExtra += vcardobj.getEmails().get(e).getValue() + "\n";
                    contact_data.add(row);
                }
            }

            List<Url> listUrl = vcardobj.getUrls();
            if (listUrl.size() > 0) {
                for (int u = 0; u < listUrl.size(); u++) {
                    Url url = listUrl.get(u);
                    ContentValues row = new ContentValues();
                    row.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    // Each URL becomes a website row holding the value as given in the card.
                    row.put(ContactsContract.CommonDataKinds.Website.URL, url.getValue());
                    contactExtra += url.getValue() + "\n";
                    contact_data.add(row);
                }
            }

            List<Address> addresses = vcardobj.getAddresses();
            if (addresses.size() > 0) {
                for (int a = 0; a < addresses.size(); a++) {
                    ContentValues row = new ContentValues();

                    Address address = addresses.get(a);
                    row.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                    // Each postal part goes into its own column, as returned by the parsed
                    // address.
                    row.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
                    row.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.getRegion());
                    row.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode());
                    row.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getStreetAddress());

                    String extra = address.getStreetAddress() + "\n"+address.getRegion
                            () + "\n"+address.getPostalCode()+"\n"+address.getCountry();
                    Log.d("barcode", "address : " + address.toString() + " full " + address.getExtendedAddress());
                    Log.d("barcode", "cv " + row.toString());
                    // The formatted address is the same four-line text getVcardInfo displays,
                    // stored beside the separate street, region, postcode and country columns.
                    row.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, extra);

                    contactExtra += extra + "\n";
                    contact_data.add(row);
                }
            }
            // The editor opens only after every row has been added to contact_data.
            startActivity(intent);
        } else {
            Toast.makeText(this, "vcard is null", Toast.LENGTH_SHORT).show();
        }
    }
}
