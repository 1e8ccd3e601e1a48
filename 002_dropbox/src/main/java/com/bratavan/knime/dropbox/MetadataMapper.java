/*
 * Turns Dropbox metadata for files, folders and deleted entries into one KNIME table row, and
 * builds the table spec that row belongs to. The two shared instances, DEFAULT and ALL, differ
 * only in the all flag. That flag makes getSpec add extra columns and makes map add matching cells
 * at the same positions. map sets every optional value to a missing cell first. It then fills only
 * the values that the metadata subtype and its non-null nested info provide, and appends the cells
 * in getSpec's column order. A table should be built from one instance's getSpec, with its rows
 * taken from that same instance's map.
 */
package com.bratavan.knime.dropbox;

import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.MediaInfo;
import com.dropbox.core.v2.files.MediaMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataTableSpecCreator;
import org.knime.core.data.DataType;
import org.knime.core.data.def.BooleanCell;
import org.knime.core.data.def.BooleanCell.BooleanCellFactory;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.LongCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.time.zoneddatetime.ZonedDateTimeCellFactory;

/**
 * Maps Dropbox API {@link Metadata} objects to a common {@link DataCell} structure and provides
 * the corresponding {@link DataTableSpec}.
 *
 */
@SuppressWarnings("javadoc")
public class MetadataMapper {

    /**
     * DEFAULT builds a 6-column table: Type, Name, Path, the two modification times and Size.
     */
    public static final MetadataMapper DEFAULT = new MetadataMapper(false);

    /**
     * ALL builds a 29-column table: the 6 columns of DEFAULT plus the display path and 22 further
     * detail columns.
     */
    public static final MetadataMapper ALL = new MetadataMapper(true);

    /**
     * Fixed for the life of the instance, and read by both getSpec and map, so their column
     * layouts cannot drift apart at runtime.
     */
    private final boolean all;

    /**
     * Private, so DEFAULT and ALL are the only instances that can exist.
     */
    private MetadataMapper(final boolean all) {
        this.all = all;
    }

    /**
     * @return the DataTableSpec
     */
    public DataTableSpec getSpec() {
        // A new spec is built on every call. The column order here defines the cell positions that
        // map must produce.
        DataTableSpecCreator sc = new DataTableSpecCreator();
        sc.addColumns(new DataColumnSpecCreator("Type", StringCell.TYPE).createSpec());
        sc.addColumns(new DataColumnSpecCreator("Name", StringCell.TYPE).createSpec());
        sc.addColumns(new DataColumnSpecCreator("Path", StringCell.TYPE).createSpec());
        // In ALL, the display path becomes the fourth column, between Path and Modified (client).
        // map adds its cell at the same point, before the time cells.
        if (all) {
            sc.addColumns(new DataColumnSpecCreator("Path (display)", StringCell.TYPE).createSpec());
        }
        // The time columns hold zoned date-times, which is what createZonedDateTime produces, or
        // missing cells.
        sc.addColumns(new DataColumnSpecCreator("Modified (client)", ZonedDateTimeCellFactory.TYPE).createSpec());
        sc.addColumns(new DataColumnSpecCreator("Modified (server)", ZonedDateTimeCellFactory.TYPE).createSpec());
        sc.addColumns(new DataColumnSpecCreator("Size", LongCell.TYPE).createSpec());
        // These 22 columns exist only in ALL and come after "Size". Their order must stay in step
        // with the cells.add calls in map.
        if (all) {
            sc.addColumns(new DataColumnSpecCreator("ID", StringCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Revision ID", StringCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Content Hash", StringCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Lock: Created", ZonedDateTimeCellFactory.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Lock: Is Lockholder", BooleanCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Lock: Lockholder Account ID", StringCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Lock: Lockholder Name", StringCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Has Explicit Shared Members", BooleanCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Is Downloadable", BooleanCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Export As", StringCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Meta: Height", LongCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Meta: Width", LongCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Meta: Latitude", DoubleCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Meta: Longitude", DoubleCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Meta: Time Taken", ZonedDateTimeCellFactory.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Sharing: Read Only", BooleanCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Sharing: Modified By", StringCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Sharing: Parent Shared Folder ID", StringCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Sharing: No Access", BooleanCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Sharing: Shared Folder ID", StringCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Sharing: Traverse Only", BooleanCell.TYPE).createSpec());
            sc.addColumns(new DataColumnSpecCreator("Symlink: Target", StringCell.TYPE).createSpec());
        }
        return sc.createSpec();
    }

    /**
     * @param metadata the metadata to map, must not be null
     * @return the cells of one row, matching {@link #getSpec()}
     */
    public List<DataCell> map(final Metadata metadata) {
        // A null argument fails here with a NullPointerException, before any cell is created.
        Objects.requireNonNull(metadata, "metadata was null");

        // The list always has 6 cells for DEFAULT and 29 for ALL, the same counts as the columns
        // from getSpec, whatever the metadata subtype.
        List<DataCell> cells = new ArrayList<>();
        // getType yields "Deleted", "File" or "Folder", and null for any other Metadata subtype.
        cells.add(Utils.createStringOrMissing(getType(metadata)));
        cells.add(Utils.createStringOrMissing(metadata.getName()));
        // The Path column holds the lower-case path. The display path is added only in ALL.
        cells.add(Utils.createStringOrMissing(metadata.getPathLower()));
        if (all) {
            cells.add(Utils.createStringOrMissing(metadata.getPathDisplay()));
        }
        // only for FileMetadata:
        DataCell clientModified = DataType.getMissingCell();
        DataCell serverModified = DataType.getMissingCell();
        DataCell size = DataType.getMissingCell();
        // only for FileMetadata and FolderMetadata:
        DataCell id = DataType.getMissingCell();
        // only for FileMetadata:
        DataCell rev = DataType.getMissingCell();
        DataCell contentHash = DataType.getMissingCell();
        DataCell lockCreated = DataType.getMissingCell();
        DataCell isLockholder = DataType.getMissingCell();
        DataCell lockholderAccountId = DataType.getMissingCell();
        DataCell lockholderName = DataType.getMissingCell();
        DataCell hasExplicitSharedMembers = DataType.getMissingCell();
        DataCell isDownloadable = DataType.getMissingCell();
        DataCell exportAs = DataType.getMissingCell();
        DataCell height = DataType.getMissingCell();
        DataCell width = DataType.getMissingCell();
        DataCell latitude = DataType.getMissingCell();
        DataCell longitude = DataType.getMissingCell();
        DataCell metaTimeTaken = DataType.getMissingCell();
        // only for FileMetadata and FolderMetadata:
        DataCell sharingReadOnly = DataType.getMissingCell();
        DataCell sharingModifiedBy = DataType.getMissingCell();
        DataCell sharingParentSharedFolderId = DataType.getMissingCell();
        // only for FolderMetadata:
        DataCell sharingNoAccess = DataType.getMissingCell();
        DataCell sharingSharedFolderId = DataType.getMissingCell();
        DataCell sharingTraverseOnly = DataType.getMissingCell();
        // only for FileMetadata with symlink info:
        DataCell symlinkTarget = DataType.getMissingCell();
        // Deleted entries skip every assignment below and keep all their defaults.
        if (metadata instanceof DeletedMetadata) {
            // deleted entries carry no further data
        } else if (metadata instanceof FileMetadata) {
            FileMetadata fileMetadata = (FileMetadata) metadata;
            clientModified = createZonedDateTime(fileMetadata.getClientModified());
            serverModified = createZonedDateTime(fileMetadata.getServerModified());
            // Size is always set for a file. An empty file gives a LongCell of 0, not a missing
            // cell.
            size = new LongCell(fileMetadata.getSize());
            id = Utils.createStringOrMissing(fileMetadata.getId());
            rev = Utils.createStringOrMissing(fileMetadata.getRev());
            contentHash = Utils.createStringOrMissing(fileMetadata.getContentHash());
            // Lock info is optional. When it is absent, all four lock columns stay missing.
            if (fileMetadata.getFileLockInfo() != null) {
                lockCreated = createZonedDateTime(fileMetadata.getFileLockInfo().getCreated());
                // The lockholder flag is a Boolean object that can be null. It is checked before
                // being passed to the factory, so null leaves the cell missing.
                if (fileMetadata.getFileLockInfo().getIsLockholder() != null) {
                    isLockholder = BooleanCellFactory.create(fileMetadata.getFileLockInfo().getIsLockholder());
                }
                lockholderAccountId = Utils.createStringOrMissing(fileMetadata.getFileLockInfo().getLockholderAccountId());
                lockholderName = Utils.createStringOrMissing(fileMetadata.getFileLockInfo().getLockholderName());
            }
            if (fileMetadata.getHasExplicitSharedMembers() != null) {
                hasExplicitSharedMembers = BooleanCellFactory.create(fileMetadata.getHasExplicitSharedMembers());
            }
            isDownloadable = BooleanCellFactory.create(fileMetadata.getIsDownloadable());
            if (fileMetadata.getExportInfo() != null) {
                exportAs = Utils.createStringOrMissing(fileMetadata.getExportInfo().getExportAs());
            }
            // Media data sits two levels deep, in MediaInfo and then MediaMetadata. Each level is
            // null-checked, and if either is absent all five media columns stay missing.
            MediaInfo mediaInfo = fileMetadata.getMediaInfo();
            if (mediaInfo != null) {
                MediaMetadata metadataValue = mediaInfo.getMetadataValue();
                if (metadataValue != null) {
                    // Height and width come from one dimensions object, so they are either both
                    // filled or both missing. Latitude and longitude below work the same way.
                    if (metadataValue.getDimensions() != null) {
                        height = new LongCell(metadataValue.getDimensions().getHeight());
                        width = new LongCell(metadataValue.getDimensions().getWidth());
                    }
                    if (metadataValue.getLocation() != null) {
                        latitude = new DoubleCell(metadataValue.getLocation().getLatitude());
                        longitude = new DoubleCell(metadataValue.getLocation().getLongitude());
                    }
                    // createZonedDateTime turns a null time-taken value into a missing cell, so
                    // this line needs no separate check.
                    metaTimeTaken = createZonedDateTime(metadataValue.getTimeTaken());
                }
            }
            // File sharing info fills only three of the six sharing columns. No Access, Shared
            // Folder ID and Traverse Only stay missing for files.
            if (fileMetadata.getSharingInfo() != null) {
                sharingReadOnly = BooleanCellFactory.create(fileMetadata.getSharingInfo().getReadOnly());
                sharingModifiedBy = Utils.createStringOrMissing(fileMetadata.getSharingInfo().getModifiedBy());
                sharingParentSharedFolderId = Utils.createStringOrMissing(fileMetadata.getSharingInfo().getParentSharedFolderId());
            }
            if (fileMetadata.getSymlinkInfo() != null) {
                symlinkTarget = Utils.createStringOrMissing(fileMetadata.getSymlinkInfo().getTarget());
            }
        } else if (metadata instanceof FolderMetadata) {
            // Folders supply only the ID and sharing data. Times, Size and every file-only column
            // stay missing.
            FolderMetadata folderMetadata = (FolderMetadata) metadata;
            id = Utils.createStringOrMissing(folderMetadata.getId());
            // Folder sharing info fills five sharing columns. Modified By stays missing for
            // folders.
            if (folderMetadata.getSharingInfo() != null) {
                sharingReadOnly = BooleanCellFactory.create(folderMetadata.getSharingInfo().getReadOnly());
                sharingParentSharedFolderId = Utils.createStringOrMissing(folderMetadata.getSharingInfo().getParentSharedFolderId());
                sharingNoAccess = BooleanCellFactory.create(folderMetadata.getSharingInfo().getNoAccess());
                sharingSharedFolderId = Utils.createStringOrMissing(folderMetadata.getSharingInfo().getSharedFolderId());
                sharingTraverseOnly = BooleanCellFactory.create(folderMetadata.getSharingInfo().getTraverseOnly());
            }
        }
        // These three cells are added in both modes, right after the optional display path, to
        // match the three columns in getSpec.
        cells.add(clientModified);
        cells.add(serverModified);
        cells.add(size);
        // Each of these 22 cells matches, one for one, the ALL-only block in getSpec. Reordering
        // either list would put values under the wrong column headers.
        if (all) {
        cells.add(id);
        cells.add(rev);
        cells.add(contentHash);
        cells.add(lockCreated);
        cells.add(isLockholder);
        cells.add(lockholderAccountId);
        cells.add(lockholderName);
        cells.add(hasExplicitSharedMembers);
        cells.add(isDownloadable);
        cells.add(exportAs);
        cells.add(height);
        cells.add(width);
        cells.add(latitude);
        cells.add(longitude);
        cells.add(metaTimeTaken);
        cells.add(sharingReadOnly);
        cells.add(sharingModifiedBy);
        cells.add(sharingParentSharedFolderId);
        cells.add(sharingNoAccess);
        cells.add(sharingSharedFolderId);
        cells.add(sharingTraverseOnly);
        cells.add(symlinkTarget);
        }
        return cells;
    }

    /**
     * Converts an optional Date into a zoned date-time cell, returning a missing cell when the
     * date is null. The instant is shown in the JVM's default time zone, so output differs between
     * machines. For example, an instant of 12:00 UTC appears as 14:00 with offset +02:00 in a zone
     * two hours ahead.
     */
    private static DataCell createZonedDateTime(final Date date) {
        if (date == null) {
            return DataType.getMissingCell();
        }
        return ZonedDateTimeCellFactory.create(ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()));
    }

    /**
     * @param metadata the {@link Metadata}
     * @return a type of the metadata
     */
    private static String getType(final Metadata metadata) {
        // Starts as null, so a subtype matched by none of the checks below yields null rather than
        // a label.
        String type = null;
        if (metadata instanceof DeletedMetadata) {
            type = "Deleted";
        } else if (metadata instanceof FileMetadata) {
            type = "File";
        } else if (metadata instanceof FolderMetadata) {
            type = "Folder";
        }
        return type;
    }

}
